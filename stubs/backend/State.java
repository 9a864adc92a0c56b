// A small replacement of the app's back-end server for running and testing here: its in-memory data, seeded from seed.txt.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Users, sessions, photos, likes, follows, comments, missions and downloads. Callers hold the
 * BackendServer lock while they read or change it.
 */
class State {

    static final long DAY = 24L * 3600 * 1000;

    static class User {
        String name, password, email, first, last, country, genuine, fbid, token = "";
        String pmethod, pemail, plimit, street1, street2, city, state, postcode, lightbox;
        boolean active;
        byte[] avatar, idImage;
    }

    /** Anything with a time; NEWEST sorts them newest first. */
    static class Timed {
        long time;
    }

    static final Comparator<Timed> NEWEST = new Comparator<Timed>() {
        @Override
        public int compare(Timed a, Timed b) {
            return Long.compare(b.time, a.time);
        }
    };

    static class Photo extends Timed {
        int id, mediaType;
        String owner, filename, oldFilename, folder, description, status, remarks, missionId;
        double lat, lon;
        List<String> keywords = new ArrayList<String>();
        byte[] bytes;
    }

    static class Comment extends Timed {
        int id;
        String filename, user, text;
        Set<String> flaggedBy = new HashSet<String>();
    }

    static class Mission {
        String id, type, rule, keyword, cash, title, description;
        int level, stars, winner;
        LocalDate start, end;
        List<Integer> samples = new ArrayList<Integer>();
    }

    static class Download extends Timed {
        int photoId;
        String size;
        double earnings;
    }

    static class Session {
        String key, secret, user;
        long expires;
    }

    /** A follow (user to user) or a like (user to photo file name), with its time. */
    static class Edge extends Timed {
        String from, to;

        Edge(String from, String to, long time) {
            this.from = from;
            this.to = to;
            this.time = time;
        }
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final List<Photo> photos = new ArrayList<Photo>();
    final List<Comment> comments = new ArrayList<Comment>();
    final Map<String, Mission> missions = new LinkedHashMap<String, Mission>();
    final List<Download> downloads = new ArrayList<Download>();
    final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    final List<Edge> follows = new ArrayList<Edge>();
    final List<Edge> likes = new ArrayList<Edge>();
    int nextPhotoId = 1001, nextCommentId = 1, nextLightbox = 5001;
    private final SecureRandom random = new SecureRandom();

    /** Reads class path resource /backend/seed.txt, or the file stubs/backend/seed.txt. */
    static State load() throws IOException {
        InputStream in = State.class.getResourceAsStream("/backend/seed.txt");
        if (in == null) {
            in = new FileInputStream("stubs/backend/seed.txt");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        State s = new State();
        for (String line : out.toString(StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                s.seed(line.split("\\|", -1));
            }
        }
        return s;
    }

    private void seed(String[] f) {
        if (f[0].equals("user")) {
            User u = addUser(f[1], f[2], f[3], f[4], f[5], f[6], f[9]);
            u.active = f[7].equals("yes");
            u.genuine = f[8];
            u.pmethod = f[10];
            u.pemail = f[11];
            u.plimit = f[12];
            u.street1 = f[13];
            u.street2 = f[14];
            u.city = f[15];
            u.state = f[16];
            u.postcode = f[17];
        } else if (f[0].equals("photo")) {
            Photo p = addPhoto(user(f[2]), null, day(f[3]));
            p.id = Integer.parseInt(f[1]);
            p.filename = "photo" + p.id;
            nextPhotoId = Math.max(nextPhotoId, p.id + 1);
            p.status = f[4];
            p.remarks = f[5];
            p.lat = Double.parseDouble(f[6]);
            p.lon = Double.parseDouble(f[7]);
            p.missionId = f[8];
            p.keywords.addAll(Arrays.asList(f[9].split(",")));
            p.description = f[10];
        } else if (f[0].equals("follow")) {
            follows.add(new Edge(f[1], f[2], day(f[3])));
        } else if (f[0].equals("like")) {
            likes.add(new Edge(f[1], "photo" + f[2], day(f[3])));
        } else if (f[0].equals("comment")) {
            addComment("photo" + f[1], f[2], f[4], day(f[3]));
        } else if (f[0].equals("mission")) {
            Mission m = new Mission();
            m.id = f[1];
            m.type = f[2];
            m.rule = f[3];
            m.level = Integer.parseInt(f[4]);
            m.stars = Integer.parseInt(f[5]);
            m.cash = f[6];
            m.keyword = f[7];
            m.start = date(f[8]);
            m.end = date(f[9]);
            for (String id : f[10].split(",")) {
                if (!id.isEmpty()) {
                    m.samples.add(Integer.valueOf(id));
                }
            }
            m.winner = f[11].isEmpty() ? 0 : Integer.parseInt(f[11]);
            m.title = f[12];
            m.description = f[13];
            missions.put(m.id, m);
        } else if (f[0].equals("download")) {
            Download d = new Download();
            d.photoId = Integer.parseInt(f[1]);
            d.time = day(f[2]);
            d.size = f[3];
            d.earnings = Double.parseDouble(f[4]);
            downloads.add(d);
        }
    }

    /** A date written yyyy-MM-dd, or +N / -N days from today. */
    static LocalDate date(String s) {
        if (s.matches("[+-]\\d+")) {
            return LocalDate.now(ZoneOffset.UTC).plusDays(Integer.parseInt(s));
        }
        return LocalDate.parse(s);
    }

    static String format(long millis, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
    }

    static long day(String s) {
        return date(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() + 9 * 3600 * 1000;
    }

    User addUser(String name, String password, String email, String first, String last, String country,
            String fbid) {
        User u = new User();
        u.name = name;
        u.password = password;
        u.email = email;
        u.first = first;
        u.last = last;
        u.country = country;
        u.fbid = fbid;
        u.genuine = "no";
        u.active = true;
        u.pmethod = u.pemail = u.plimit = u.street1 = u.street2 = u.city = u.state = u.postcode = "";
        u.lightbox = String.valueOf(nextLightbox++);
        users.put(name.toLowerCase(Locale.ROOT), u);
        return u;
    }

    Photo addPhoto(User owner, String oldFilename, long time) {
        Photo p = new Photo();
        p.id = nextPhotoId++;
        p.owner = owner.name;
        p.filename = "photo" + p.id;
        p.oldFilename = oldFilename == null ? "" : oldFilename;
        p.folder = format(time, "yyyyMM");
        p.time = time;
        p.description = p.remarks = p.missionId = "";
        p.status = "pending";
        photos.add(p);
        return p;
    }

    Comment addComment(String filename, String user, String text, long time) {
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.filename = filename;
        c.user = user;
        c.text = text;
        c.time = time;
        comments.add(c);
        return c;
    }

    Session newSession(User u, long periodSeconds) {
        Session s = new Session();
        s.key = token(16);
        s.secret = token(8);
        s.user = u.name;
        s.expires = System.currentTimeMillis() + periodSeconds * 1000;
        sessions.put(s.key, s);
        return s;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    User user(String name) {
        return name == null ? null : users.get(name.toLowerCase(Locale.ROOT));
    }

    Photo photo(String filename) {
        for (Photo p : photos) {
            if (p.filename.equals(filename)) {
                return p;
            }
        }
        return null;
    }

    Photo photo(int id) {
        return photo("photo" + id);
    }

    boolean follows(String from, String to) {
        return edge(follows, from, to) != null;
    }

    static Edge edge(List<Edge> edges, String from, String to) {
        for (Edge e : edges) {
            if (e.from.equalsIgnoreCase(from) && e.to.equalsIgnoreCase(to)) {
                return e;
            }
        }
        return null;
    }

    int count(List<Edge> edges, String to) {
        int n = 0;
        for (Edge e : edges) {
            n += e.to.equalsIgnoreCase(to) ? 1 : 0;
        }
        return n;
    }

    /** Photos shown to everyone: those that passed review. */
    static boolean published(Photo p) {
        return p.status.equals("accepted");
    }

    int publishedCount(String owner) {
        int n = 0;
        for (Photo p : photos) {
            n += p.owner.equalsIgnoreCase(owner) && published(p) ? 1 : 0;
        }
        return n;
    }

    boolean ended(Mission m) {
        return LocalDate.now(ZoneOffset.UTC).isAfter(m.end);
    }

    /**
     * The photo by which the user met a mission's rule (the earliest one), or null. A met "id"
     * rule has no photo, so it gives an empty Photo.
     */
    Photo achievement(Mission m, User u) {
        if (m.rule.equals("id")) {
            return u.genuine.equals("yes") ? new Photo() : null;
        }
        Photo found = null;
        for (Photo p : photos) {
            boolean meets = m.rule.equals("photo") || (m.rule.equals("accepted") && published(p))
                    || (m.rule.equals("contest") && p.missionId.equals(m.id));
            if (p.owner.equalsIgnoreCase(u.name) && meets && (found == null || p.time < found.time)) {
                found = p;
            }
        }
        return found;
    }

    /** The seeded winner, else once the mission has ended the most liked published entry. */
    Photo winner(Mission m) {
        if (!ended(m)) {
            return null;
        }
        if (m.winner != 0) {
            return photo(m.winner);
        }
        Photo best = null;
        for (Photo p : photos) {
            if (p.missionId.equals(m.id) && published(p)
                    && (best == null || count(likes, p.filename) >= count(likes, best.filename))) {
                best = p;
            }
        }
        return best;
    }

    int userStars(Mission m, User u) {
        if (m.type.equals("contest")) {
            Photo w = winner(m);
            return w != null && w.owner.equalsIgnoreCase(u.name) ? m.stars : 0;
        }
        return achievement(m, u) != null ? m.stars : 0;
    }

    int totalStars(User u) {
        int n = 0;
        for (Mission m : missions.values()) {
            n += userStars(m, u);
        }
        return n;
    }
}
