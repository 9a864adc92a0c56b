// A small replacement of the app's back-end server for running and testing here: the API methods and their XML replies.
package backend;

import backend.State.Comment;
import backend.State.Download;
import backend.State.Edge;
import backend.State.Mission;
import backend.State.Photo;
import backend.State.Session;
import backend.State.User;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Answers one API call from the state and the request, in the XML shape its response handler parses. */
class Api {

    /** Session length in seconds given by login, signup and renewal. */
    static final long PERIOD = 86400;
    /** Link-login sessions: the app fixes their period at one week. */
    static final long LINK_PERIOD = 604800;
    static final String INACTIVE = "Please verify your account";
    static final String INVALID_SESSION = "invalid_session";

    /** A failed call, sent as <err code="code" errcode="message"/>. */
    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final State st;
    private final Map<String, String> p;
    private final Map<String, byte[]> files;
    private final long now = System.currentTimeMillis();

    Api(State st, Map<String, String> params, Map<String, byte[]> files) {
        this.st = st;
        this.p = params;
        this.files = files;
    }

    String call() {
        String method = p("method");
        try {
            return "<rsp stat=\"ok\">" + dispatch(method.substring(method.indexOf('.') + 1)) + "</rsp>";
        } catch (Fail f) {
            return "<rsp stat=\"fail\"><err" + attrs("code", f.code, "errcode", f.getMessage()) + "/></rsp>";
        }
    }

    private String dispatch(String m) {
        switch (m) {
            case "mobile.login": return login();
            case "mobile.signup": return signup();
            case "mobile.linkLogin": return linkLogin();
            case "mobile.logout": return logout();
            case "mobile.renewSessionkey": return renew();
            case "mobile.resendEmailVeri": return resendEmail();
            case "mobile.updateDeviceToken": return updateDeviceToken();
            case "mobile.getUserProfile": return profile();
            case "mobile.updateAvatar": me().avatar = file("image_file"); return "";
            case "mobile.submitPhoto": return submitPhoto();
            case "mobile.getPhotoList": return userPhotos();
            case "mobile.deletePhoto": return deletePhoto();
            case "images.getInfo.V2": return photoDetail();
            case "images.search": return search();
            case "images.getNewsfeed": return newsFeed();
            case "mobile.getLikedList": return likedList();
            case "mobile.countImageLike": return "<like>" + st.count(st.likes, photo(p("filename")).filename) + "</like>";
            case "mobile.checkLightboxImage": return checkLightbox();
            case "mobile.lb_addremove": return lightbox();
            case "mobile.getCommentList": return comments();
            case "mobile.submitComment": return submitComment();
            case "mobile.removeComment": return removeComment();
            case "mobile.flagComment": return flagComment();
            case "contributor.getFollowers": return followList("follower", true);
            case "contributor.getFollowing": return followList("following", false);
            case "contributor.updateFollow": return updateFollow();
            case "mobile.searchUser": return searchUsers();
            case "mobile.getRecommendedContri": return suggestedUsers();
            case "mobile.getFriendsListFB": return facebookFriends();
            case "mobile.getSuggestedKeywords": return suggestedKeywords();
            case "mobile.getMissionList": return missionList();
            case "mobile.getMissionDetail": return missionDetail();
            case "mobile.getMissionPhotos": return missionPhotos();
            case "mobile.getMissionActivity": return missionActivity();
            case "contributor.submitID": return submitId();
            case "contributor.updateEarning": return updateEarning();
            case "contributor.getEarningsTotal": return earnings();
            case "contributor.getDownloadList": return downloads();
            default: throw new Fail("unknown_method", "Unknown method " + m);
        }
    }

    // ---------------- accounts and sessions

    private String login() {
        User u = st.user(p("username"));
        String given = p("password");
        boolean v2 = p("loginmode").equals("v2");
        if (u == null || u.password.isEmpty() || !(v2 ? md5(u.password).equalsIgnoreCase(given) : u.password.equals(given))) {
            throw new Fail("login_failed", "Invalid username or password");
        }
        if (!u.active) {
            throw new Fail("inactive", INACTIVE);
        }
        if (!p("id").isEmpty()) {
            // a third-party sign-in confirmed with the password: link that id to this account
            u.fbid = p("id");
        } else if (!p("devicetoken").isEmpty()) {
            u.token = p("devicetoken");
        }
        return session(st.newSession(u, PERIOD), PERIOD);
    }

    private String signup() {
        String name = twice("username").trim(), email = p("email"), id = p("id");
        String password = p("password").replace("%2B", "+");
        if (!name.matches("[A-Za-z0-9_.-]{3,30}")) {
            throw new Fail("invalid_username", "Username must be 3 to 30 letters, digits, dots, dashes or underscores");
        }
        if (st.user(name) != null) {
            throw new Fail("username_taken", "Username is already taken");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail("invalid_email", "Please enter a valid email address");
        }
        if (userByEmail(email) != null) {
            throw new Fail("email_taken", "Email is already registered");
        }
        if (password.isEmpty() && id.isEmpty()) {
            throw new Fail("invalid_password", "Please enter a password");
        }
        User u = st.addUser(name, password, email, twice("firstname"), twice("lastname"), p("country"), id);
        u.token = p("devicetoken");
        return session(st.newSession(u, PERIOD), PERIOD);
    }

    private String linkLogin() {
        String id = p("id");
        for (User u : st.users.values()) {
            if (!id.isEmpty() && u.fbid.equals(id)) {
                if (!u.active) {
                    throw new Fail("inactive", INACTIVE);
                }
                u.token = p("devicetoken");
                return session(st.newSession(u, LINK_PERIOD), LINK_PERIOD);
            }
        }
        User u = userByEmail(p("email"));
        if (u != null) {
            return "<status>login</status><username>" + esc(u.name) + "</username>";
        }
        return "<status>register</status>";
    }

    private String logout() {
        if (st.sessions.remove(p("sesskey")) == null) {
            throw new Fail(INVALID_SESSION, "Invalid session key");
        }
        return "";
    }

    private String renew() {
        Session old = st.sessions.get(p("sesskey"));
        if (old == null || !old.user.equalsIgnoreCase(p("username")) || !old.secret.equals(p("secret"))) {
            throw new Fail(INVALID_SESSION, "Invalid session key");
        }
        st.sessions.remove(old.key);
        return session(st.newSession(st.user(old.user), PERIOD), PERIOD);
    }

    private String resendEmail() {
        User u = st.user(p("username"));
        if (u == null) {
            throw new Fail("user_not_found", "No account with this username");
        }
        if (u.active) {
            throw new Fail("already_active", "This account is already active");
        }
        return "";
    }

    private String updateDeviceToken() {
        Session s = session();
        if (!s.secret.equals(p("hashkey"))) {
            throw new Fail("invalid_hashkey", "Invalid hash key");
        }
        st.user(s.user).token = p("devicetoken");
        return "";
    }

    private String profile() {
        User me = me(), u = user(p("profile"));
        boolean own = u == me;
        int followers = st.count(st.follows, u.name), following = 0;
        for (Edge e : st.follows) {
            following += e.from.equalsIgnoreCase(u.name) ? 1 : 0;
        }
        StringBuilder sb = new StringBuilder("<profile" + attrs("username", u.name) + ">");
        sb.append(text("user_firstname", u.first)).append(text("user_lastname", u.last))
                .append(text("user_email", own ? u.email : "")).append(text("user_country", u.country))
                .append(text("user_activation", u.active ? "yes" : "no")).append(text("user_genuine", u.genuine))
                .append(text("followers_total", followers)).append(text("followings_total", following))
                .append(text("published_total", st.publishedCount(u.name)))
                .append(text("user_total_stars", st.totalStars(u)));
        if (own && p("payment").equals("1")) {
            sb.append("<payment>").append(text("method", u.pmethod)).append(text("email", u.pemail))
                    .append(text("limit", u.plimit)).append("</payment>");
        }
        if (own && p("address").equals("1")) {
            sb.append("<address>").append(text("street1", u.street1)).append(text("street2", u.street2))
                    .append(text("city", u.city)).append(text("state", u.state))
                    .append(text("postcode", u.postcode)).append("</address>");
        }
        return sb.append("</profile>").toString();
    }

    // ---------------- photos

    private String submitPhoto() {
        User me = me();
        byte[] bytes = file("image_file");
        String missionId = p("mission_id");
        if (!missionId.isEmpty()) {
            Mission m = st.missions.get(missionId);
            if (m == null || !m.type.equals("contest") || st.ended(m)) {
                throw new Fail("mission_closed", "This mission does not take photos");
            }
        }
        Photo ph = st.addPhoto(me, p.get("image_file.filename"), now);
        ph.bytes = bytes;
        ph.description = p("description");
        ph.lat = number(p("latitude"));
        ph.lon = number(p("longitude"));
        ph.mediaType = p("type").equalsIgnoreCase("editorial") ? 10 : 9;
        ph.missionId = missionId;
        // stands in for the review: a verified contributor's photos pass, the others wait for the ID
        ph.status = me.genuine.equals("yes") ? "accepted" : "pending";
        Matcher k = Pattern.compile("\"keyword\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(p("keywords"));
        while (k.find()) {
            ph.keywords.add(unescapeJson(k.group(1)));
        }
        return photoXml("image", ph);
    }

    private String userPhotos() {
        User me = me(), u = user(p("username"));
        String filter = p("filter").equals("published") ? "accepted" : p("filter");
        List<Photo> list = new ArrayList<Photo>();
        for (Photo ph : st.photos) {
            boolean shown = u == me || State.published(ph);
            if (ph.owner.equals(u.name) && shown && (filter.equals("all") || filter.isEmpty() || ph.status.equals(filter))) {
                list.add(ph);
            }
        }
        Collections.sort(list, State.NEWEST);
        StringBuilder sb = new StringBuilder();
        for (Photo ph : page(list)) {
            sb.append("<image").append(photoAttrs(ph)).append(attrs("oldfilename", ph.oldFilename, "status",
                    ph.status, "remarks", ph.remarks)).append('>');
            if (p("keywords").equals("1")) {
                sb.append(keywords(ph));
            }
            sb.append("</image>");
        }
        return "<images" + attrs("page", page(), "perpage", perpage(), "total", list.size()) + ">" + sb + "</images>";
    }

    private String deletePhoto() {
        User me = me();
        Photo ph = photo(p("filename"));
        if (!ph.owner.equals(me.name)) {
            throw new Fail("not_owner", "You can only delete your own photos");
        }
        st.photos.remove(ph);
        for (Iterator<Edge> i = st.likes.iterator(); i.hasNext();) {
            if (i.next().to.equals(ph.filename)) {
                i.remove();
            }
        }
        for (Iterator<Comment> i = st.comments.iterator(); i.hasNext();) {
            if (i.next().filename.equals(ph.filename)) {
                i.remove();
            }
        }
        return "";
    }

    private String photoDetail() {
        Photo ph = null;
        try {
            ph = st.photo(Integer.parseInt(p("imageid")));
        } catch (NumberFormatException e) {
            // not an id: no such photo
        }
        if (ph == null) {
            throw new Fail("not_found", "No such image");
        }
        return "<image" + attrs("id", ph.id, "latitude", ph.lat, "longitude", ph.lon, "mediatype", ph.mediaType) + ">"
                + keywords(ph) + "</image>";
    }

    private String search() {
        String[] words = p("keyword").toLowerCase(Locale.ROOT).trim().split("[\\s+]+");
        List<Photo> list = new ArrayList<Photo>();
        for (Photo ph : st.photos) {
            String text = (ph.description + " " + String.join(" ", ph.keywords)).toLowerCase(Locale.ROOT);
            boolean all = State.published(ph);
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all) {
                list.add(ph);
            }
        }
        return images(list);
    }

    private String newsFeed() {
        User me = me();
        boolean following = p("feedtype").equals("1");
        List<Photo> list = new ArrayList<Photo>();
        for (Photo ph : st.photos) {
            if (State.published(ph) && (!following || st.follows(me.name, ph.owner))) {
                list.add(ph);
            }
        }
        return images(list);
    }

    private String likedList() {
        me();
        User u = user(p("username"));
        List<Edge> mine = new ArrayList<Edge>();
        for (Edge e : st.likes) {
            if (e.from.equalsIgnoreCase(u.name) && st.photo(e.to) != null) {
                mine.add(e);
            }
        }
        Collections.sort(mine, State.NEWEST);
        StringBuilder sb = new StringBuilder();
        for (Edge e : page(mine)) {
            sb.append(photoXml("image", st.photo(e.to)));
        }
        return "<images" + attrs("page", page(), "perpage", perpage(), "total", mine.size()) + ">" + sb + "</images>";
    }

    private String checkLightbox() {
        User me = me();
        Photo ph = photo(p("filename"));
        return "<status>" + (State.edge(st.likes, me.name, ph.filename) != null ? "Image exist" : "Image not exist") + "</status>";
    }

    private String lightbox() {
        User me = me();
        if (!me.lightbox.equals(p("lightboxid"))) {
            throw new Fail("invalid_lightbox", "This lightbox is not yours");
        }
        Photo ph = photo(p("filename"));
        Edge e = State.edge(st.likes, me.name, ph.filename);
        String action;
        if (p("action").equals("add")) {
            action = e != null ? "existed" : "added";
            if (e == null) {
                st.likes.add(new Edge(me.name, ph.filename, now));
            }
        } else if (p("action").equals("remove")) {
            action = e != null ? "removed" : "notexists";
            st.likes.remove(e);
        } else {
            throw new Fail("invalid_action", "Unknown lightbox action");
        }
        return "<action>" + action + "</action>";
    }

    // ---------------- comments

    private String comments() {
        me();
        Photo ph = photo(p("filename"));
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : st.comments) {
            if (c.filename.equals(ph.filename)) {
                list.add(c);
            }
        }
        Collections.sort(list, State.NEWEST);
        StringBuilder sb = new StringBuilder();
        for (Comment c : page(list)) {
            // posted in the GMT-4 wall-clock time that the app reads comment dates in
            sb.append("<comment").append(attrs("id", c.id, "username", c.user, "posted", State.format(c.time - 4 * 3600 * 1000, "yyyy-MM-dd HH:mm:ss"))).append('>')
                    .append(esc(c.text)).append("</comment>");
        }
        return "<comments" + attrs("total", list.size(), "page", page(), "perpage", perpage()) + ">" + sb + "</comments>";
    }

    private String submitComment() {
        User me = me();
        Photo ph = photo(p("filename"));
        String text = p("comment").trim();
        if (text.isEmpty()) {
            throw new Fail("empty_comment", "Please write a comment");
        }
        st.addComment(ph.filename, me.name, text, now);
        return "";
    }

    private String removeComment() {
        Comment c = comment();
        if (!c.user.equals(me().name)) {
            throw new Fail("not_owner", "You can only remove your own comments");
        }
        st.comments.remove(c);
        return "";
    }

    private String flagComment() {
        User me = me();
        Comment c = comment();
        if (c.user.equals(me.name)) {
            throw new Fail("own_comment", "You cannot flag your own comment");
        }
        if (!c.flaggedBy.add(me.name)) {
            throw new Fail("already_flagged", "You have already flagged this comment");
        }
        return "";
    }

    private Comment comment() {
        for (Comment c : st.comments) {
            if (String.valueOf(c.id).equals(p("comment_id")) && c.filename.equals(p("filename"))) {
                return c;
            }
        }
        throw new Fail("not_found", "No such comment");
    }

    // ---------------- people

    private String followList(String container, boolean followers) {
        User me = me(), u = user(p("profile"));
        List<User> list = new ArrayList<User>();
        for (Edge e : st.follows) {
            if ((followers ? e.to : e.from).equalsIgnoreCase(u.name) && st.user(followers ? e.from : e.to) != null) {
                list.add(st.user(followers ? e.from : e.to));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (User x : list) {
            sb.append(userItem(x, attrs("stat", followStat(me, x), "firstname", x.first, "lastname", x.last)));
        }
        return container(container, list.size(), sb);
    }

    private String updateFollow() {
        User me = me(), target = user(p("targetuser"));
        String action = p("action");
        if (action.equals("follow")) {
            if (target == me) {
                throw new Fail("follow_self", "You cannot follow yourself");
            }
            if (!st.follows(me.name, target.name)) {
                st.follows.add(new Edge(me.name, target.name, now));
            }
        } else if (action.equals("unfollow")) {
            st.follows.remove(State.edge(st.follows, me.name, target.name));
        } else if (!action.equals("getStatus")) {
            throw new Fail("invalid_action", "Unknown follow action");
        }
        return "<status>" + followStat(me, target) + "</status>";
    }

    private String searchUsers() {
        User me = me();
        String q = p("keywords").trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (User u : st.users.values()) {
            String names = (u.name + " " + u.first + " " + u.last + " " + u.first + u.last).toLowerCase(Locale.ROOT);
            if (u != me && u.active && !q.isEmpty() && names.contains(q)) {
                sb.append(userItem(u, attrs("stat", followStat(me, u), "firstname", u.first, "lastname", u.last)));
                n++;
            }
        }
        return container("photographer", n, sb);
    }

    private String suggestedUsers() {
        final User me = me();
        List<User> list = new ArrayList<User>();
        for (User u : st.users.values()) {
            if (u != me && u.active && !st.follows(me.name, u.name)) {
                list.add(u);
            }
        }
        Collections.sort(list, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                int byPhotos = st.publishedCount(b.name) - st.publishedCount(a.name);
                return byPhotos != 0 ? byPhotos : a.name.compareToIgnoreCase(b.name);
            }
        });
        list = list.subList(0, Math.max(0, Math.min(list.size(), (int) number(p("total")))));
        StringBuilder sb = new StringBuilder();
        for (User u : list) {
            sb.append(userItem(u, attrs("firstname", u.first, "lastname", u.last, "stat", followStat(me, u),
                    "totalphoto", st.publishedCount(u.name))));
        }
        return container("contributors", list.size(), sb);
    }

    private String facebookFriends() {
        User me = me();
        List<String> ids = List.of(p("friendidlist").split("\\s*,\\s*"));
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (User u : st.users.values()) {
            if (u != me && !u.fbid.isEmpty() && ids.contains(u.fbid)) {
                sb.append(userItem(u, attrs("facebookid", u.fbid, "firstname", u.first, "lastname", u.last,
                        "stat", followStat(me, u))));
                n++;
            }
        }
        return container("friendlist", n, sb);
    }

    private String suggestedKeywords() {
        me();
        String prefix = p("keyword").trim().toLowerCase(Locale.ROOT);
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Photo ph : st.photos) {
            for (String k : ph.keywords) {
                String key = k.trim().toLowerCase(Locale.ROOT);
                if (!key.isEmpty() && key.startsWith(prefix)) {
                    counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
                }
            }
        }
        List<String> list = new ArrayList<String>(counts.keySet());
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int byUse = counts.get(b) - counts.get(a);
                return byUse != 0 ? byUse : a.compareTo(b);
            }
        });
        list = list.subList(0, Math.min(10, list.size()));
        StringBuilder sb = new StringBuilder();
        for (String k : list) {
            sb.append(text("keyword", k));
        }
        return "<keywords" + attrs("total", list.size()) + ">" + sb + "</keywords>";
    }

    // ---------------- missions

    private String missionList() {
        User me = me();
        String sort = p("sort");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (Mission m : st.missions.values()) {
            boolean task = m.type.equals("task"), done = st.achievement(m, me) != null;
            boolean shown = sort.equals("joined") ? !task && done
                    : sort.equals("ended") ? (task ? done : st.ended(m))
                    : !st.ended(m) && !m.start.isAfter(today) && !(task && done);
            if (shown) {
                sb.append("<mission").append(missionAttrs(m, me)).append(attrs("level", m.level, "stars", m.stars,
                        "keyword", m.keyword, "cash", m.cash, "action", action(m))).append("/>");
                n++;
            }
        }
        return "<missions" + attrs("total", n) + ">" + sb + "</missions>";
    }

    private String missionDetail() {
        User me = me();
        Mission m = mission(p("mission_id"));
        Photo winner = st.winner(m);
        StringBuilder sb = new StringBuilder("<mission").append(missionAttrs(m, me)).append(attrs("level", m.level,
                "stars", m.stars, "keyword", m.keyword,
                "day_left", Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), m.end)),
                "status", st.ended(m) ? "ended" : "ongoing", "winning_stat", winner == null ? "pending" : "announced",
                "cash", m.cash, "action", action(m))).append('>');
        sb.append("<sample").append(attrs("total", m.samples.size())).append('>');
        for (int id : m.samples) {
            if (st.photo(id) != null) {
                sb.append(photoXml("image", st.photo(id)));
            }
        }
        sb.append("</sample>");
        if (winner != null) {
            sb.append(photoXml("winner", winner));
        }
        return sb.append("</mission>").toString();
    }

    private String missionPhotos() {
        me();
        Mission m = mission(p("mission_id"));
        List<Photo> list = new ArrayList<Photo>();
        for (Photo ph : st.photos) {
            if (ph.missionId.equals(m.id) && State.published(ph)) {
                list.add(ph);
            }
        }
        return images(list);
    }

    private String missionActivity() {
        User me = me();
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Mission m : st.missions.values()) {
            Photo ph = st.achievement(m, me);
            if (ph != null) {
                sb.append("<mission").append(missionAttrs(m, me)).append('>');
                if (ph.filename != null) {
                    sb.append("<image").append(attrs("date_achieved", State.format(ph.time, "yyyy-MM-dd"), "folder",
                            ph.folder, "filename", ph.filename, "contributorid", ph.owner, "id", ph.id)).append("/>");
                }
                sb.append("</mission>");
                n++;
            }
        }
        return "<missions" + attrs("total", n) + ">" + sb + "</missions>";
    }

    private String missionAttrs(Mission m, User me) {
        return attrs("mission_id", m.id, "title", m.title, "description", m.description, "date_start", m.start,
                "date_end", m.end, "user_stars", st.userStars(m, me), "type", m.type);
    }

    private String action(Mission m) {
        return m.type.equals("task") ? "task" : st.ended(m) ? "This contest has ended" : "contest";
    }

    private Mission mission(String id) {
        Mission m = st.missions.get(id);
        if (m == null) {
            throw new Fail("not_found", "No such mission");
        }
        return m;
    }

    // ---------------- contributor

    private String submitId() {
        User me = me();
        byte[] bytes = file("submit_image");
        if (me.genuine.equals("yes")) {
            throw new Fail("already_verified", "Your identity is already verified");
        }
        me.idImage = bytes;
        me.genuine = "pending";
        if (!p("country").isEmpty()) {
            me.country = p("country");
        }
        if (p.containsKey("firstname")) {
            me.first = twice("firstname");
            me.last = twice("lastname");
        }
        return "";
    }

    private String updateEarning() {
        User me = me();
        if (!me.genuine.equals("yes")) {
            throw new Fail("not_verified", "You must first verify your ID");
        }
        if (!List.of("paypal", "mbooker", "cheque", "payoneer").contains(p("pmethod"))) {
            throw new Fail("invalid_method", "Unknown payment method");
        }
        if (!p("email").contains("@") || !p("paymentlimit").matches("\\d+(\\.\\d+)?")) {
            throw new Fail("invalid_payment", "Please enter a valid email and payment limit");
        }
        me.pmethod = p("pmethod");
        me.pemail = p("email");
        me.plimit = p("paymentlimit");
        return "<status>Updated</status>";
    }

    private String earnings() {
        User me = me();
        double total = 0;
        for (Download d : myDownloads(me)) {
            total += State.format(d.time, "yyyy-MM").equals(p("monthyear")) ? d.earnings : 0;
        }
        return "<contributor" + attrs("id", me.name) + "/><earnings"
                + attrs("monthyear", p("monthyear"), "total", String.format(Locale.ROOT, "%.2f", total)) + "/>";
    }

    private String downloads() {
        User me = me();
        List<Download> list = myDownloads(me);
        StringBuilder sb = new StringBuilder();
        for (Download d : list.subList(0, Math.min(30, list.size()))) {
            Photo ph = st.photo(d.photoId);
            sb.append("<detail").append(attrs("image_id", ph.id, "contributorid", ph.owner, "folder", ph.folder,
                    "filename", ph.filename, "desc", ph.description, "dl_date", time(d.time), "dl_size", d.size,
                    "earnings", String.format(Locale.ROOT, "%.2f", d.earnings))).append("/>");
        }
        return "<contributor" + attrs("id", me.name) + "/><downloadlist>" + sb + "</downloadlist>";
    }

    private List<Download> myDownloads(User me) {
        List<Download> list = new ArrayList<Download>();
        for (Download d : st.downloads) {
            Photo ph = st.photo(d.photoId);
            if (ph != null && ph.owner.equals(me.name)) {
                list.add(d);
            }
        }
        Collections.sort(list, State.NEWEST);
        return list;
    }

    // ---------------- helpers

    private String p(String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    /** A value the app URL-encodes before the form or multipart encoding: decode it once more. */
    private String twice(String key) {
        return URLDecoder.decode(p(key), StandardCharsets.UTF_8);
    }

    private byte[] file(String key) {
        me();
        byte[] b = files.get(key);
        if (b == null || b.length == 0) {
            throw new Fail("no_image", "No image was sent");
        }
        return b;
    }

    private Session session() {
        Session s = st.sessions.get(p("sesskey"));
        if (s == null || s.expires < now) {
            throw new Fail(INVALID_SESSION, "Invalid session key");
        }
        return s;
    }

    private User me() {
        return st.user(session().user);
    }

    private User user(String name) {
        User u = st.user(name);
        if (u == null) {
            throw new Fail("user_not_found", "No such user");
        }
        return u;
    }

    private User userByEmail(String email) {
        for (User u : st.users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private Photo photo(String filename) {
        Photo ph = st.photo(filename);
        if (ph == null) {
            throw new Fail("not_found", "No such image");
        }
        return ph;
    }

    private String followStat(User me, User u) {
        return st.follows(me.name, u.name) ? "Following" : "NotFollowing";
    }

    private String session(Session s, long period) {
        return "<session" + attrs("sesskey", s.key, "username", s.user, "secret", s.secret, "lightboxid",
                st.user(s.user).lightbox, "period", period) + "/>";
    }

    private int page() {
        return Math.max(1, (int) number(p("page")));
    }

    private int perpage() {
        int n = (int) number(p("perpage"));
        return n > 0 ? n : 20;
    }

    private <T> List<T> page(List<T> list) {
        int from = Math.min(list.size(), (page() - 1) * perpage());
        return list.subList(from, Math.min(list.size(), from + perpage()));
    }

    private String images(List<Photo> list) {
        Collections.sort(list, State.NEWEST);
        StringBuilder sb = new StringBuilder();
        for (Photo ph : page(list)) {
            sb.append(photoXml("image", ph));
        }
        return "<images" + attrs("page", page(), "pages", (list.size() + perpage() - 1) / perpage(), "perpage",
                perpage(), "total", list.size()) + ">" + sb + "</images>";
    }

    private static String photoAttrs(Photo ph) {
        return attrs("id", ph.id, "contributorid", ph.owner, "folder", ph.folder, "filename", ph.filename,
                "description", ph.description);
    }

    private static String photoXml(String tag, Photo ph) {
        return "<" + tag + photoAttrs(ph) + "/>";
    }

    private static String keywords(Photo ph) {
        StringBuilder sb = new StringBuilder("<keywords>");
        for (String k : ph.keywords) {
            sb.append(text("keyword", k));
        }
        return sb.append("</keywords>").toString();
    }

    /** A compact user-list item: attributes by position, the username as its only text. */
    private static String userItem(User u, String attrs) {
        return "<username" + attrs + ">" + esc(u.name) + "</username>";
    }

    private static String container(String name, int total, CharSequence items) {
        return "<" + name + attrs("total", total) + ">" + items + "</" + name + ">";
    }

    static String text(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    static String attrs(Object... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
        }
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    static String time(long millis) {
        return State.format(millis, "yyyy-MM-dd HH:mm:ss");
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String unescapeJson(String s) {
        Matcher m = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String g = m.group(1);
            String c = g.length() == 5 ? String.valueOf((char) Integer.parseInt(g.substring(1), 16))
                    : g.equals("n") ? "\n" : g.equals("t") ? "\t" : g;
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        return m.appendTail(sb).toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
