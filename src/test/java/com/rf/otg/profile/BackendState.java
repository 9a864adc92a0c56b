/*
 * The back-end replacement's class backend.BackendServer is loaded from the system class loader,
 * not the test's, and its private static state field is read, so seeding and reads touch the same
 * objects the running back-end serves. Every helper finds private members by name and exact
 * parameter types and changes them in place. Tests call these helpers after
 * TestSupport.startBackend, and a renamed member surfaces as a reflection exception.
 */
package com.rf.otg.profile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reads and seeds the back-end replacement's state, which lives in the JVM's own class loader. */
public final class BackendState {

    private BackendState() {
    }

    static Object state() throws Exception {
        Field field = ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer").getDeclaredField("state");
        field.setAccessible(true);
        // The field is static, so it is read with a null receiver.
        return field.get(null);
    }

    /** Held by a test, it keeps the back-end replacement from answering until let go. */
    static Object lock() throws Exception {
        return ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer");
    }

    /**
     * getDeclaredMethod sees only methods declared on the target's own class, and the types must
     * match exactly; for example, long.class is not interchangeable with Long.class.
     */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /** Adds accepted photos of an owner, as if uploaded and reviewed, and returns their file names. */
    public static java.util.List<String> addAcceptedPhotos(String owner, int count) throws Exception {
        Object state = state();
        // The user's runtime class is also the parameter type that addPhoto is looked up with.
        Object user = call(state, "user", new Class<?>[] {String.class}, owner);
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // Each photo is dated one second earlier than the one before, so photo 0 is the
            // newest; with 85 photos, the last is 84 seconds old.
            Object photo = call(state, "addPhoto", new Class<?>[] {user.getClass(), String.class, long.class}, user, null,
                    System.currentTimeMillis() - i * 1000L);
            Field status = photo.getClass().getDeclaredField("status");
            status.setAccessible(true);
            // The status is set directly to "accepted", so no review step is involved.
            status.set(photo, "accepted");
            Field filename = photo.getClass().getDeclaredField("filename");
            filename.setAccessible(true);
            names.add((String) filename.get(photo));
        }
        return names;
    }

    /** Adds a like of the user for each photo. */
    @SuppressWarnings("unchecked")
    public static void addLikes(String user, java.util.List<String> filenames) throws Exception {
        Object state = state();
        Field likes = state.getClass().getDeclaredField("likes");
        likes.setAccessible(true);
        // The live likes list is changed in place, so the back-end sees the new likes at once.
        java.util.List<Object> edges = (java.util.List<Object>) likes.get(state);
        // State$Edge is a nested class of backend.State, constructed from user name, file name and
        // time.
        java.lang.reflect.Constructor<?> edge = ClassLoader.getSystemClassLoader().loadClass("backend.State$Edge")
                .getDeclaredConstructor(String.class, String.class, long.class);
        edge.setAccessible(true);
        for (String filename : filenames) {
            edges.add(edge.newInstance(user, filename, System.currentTimeMillis()));
        }
    }

    /** Whether the back-end has one user following another. */
    public static boolean follows(String from, String to) throws Exception {
        return (Boolean) call(state(), "follows", new Class<?>[] {String.class, String.class}, from, to);
    }

    /** The avatar bytes the back-end holds for a user, or null. */
    public static byte[] avatar(String name) throws Exception {
        Object user = call(state(), "user", new Class<?>[] {String.class}, name);
        Field avatar = user.getClass().getDeclaredField("avatar");
        avatar.setAccessible(true);
        return (byte[]) avatar.get(user);
    }

    /** Writes a plain JPEG image of the given size, as a camera or gallery would hand it over. */
    public static java.io.File jpeg(java.io.File file, int width, int height) throws Exception {
        // The image is RGB without alpha, which the standard JPEG writer accepts. Its pixels are
        // left as created, since only the size matters to the code reading it.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Enters each photo in a mission. */
    public static void enterMission(java.util.List<String> filenames, String missionId) throws Exception {
        for (String filename : filenames) {
            // Each file name must belong to a photo already on the back-end; its missionId is
            // overwritten.
            Object photo = call(state(), "photo", new Class<?>[] {String.class}, filename);
            Field mission = photo.getClass().getDeclaredField("missionId");
            mission.setAccessible(true);
            mission.set(photo, missionId);
        }
    }

    /** Adds a sample photo to a mission. */
    @SuppressWarnings("unchecked")
    public static void addSample(String missionId, int photoId) throws Exception {
        Object state = state();
        Field missions = state.getClass().getDeclaredField("missions");
        missions.setAccessible(true);
        // The mission is looked up by id in the missions map; an unknown id gives null, and the
        // next line then throws.
        Object mission = ((java.util.Map<String, Object>) missions.get(state)).get(missionId);
        Field samples = mission.getClass().getDeclaredField("samples");
        samples.setAccessible(true);
        ((java.util.List<Integer>) samples.get(mission)).add(photoId);
    }
}
