/*
 * Shares files read-only through content URIs. createFileUri encodes an absolute path as
 * /file/<path> under this class's manifest authority, and openFile reverses that mapping. openFile
 * checks the mode and asks the injected validator before opening anything. Subclasses choose which
 * files may be exposed by supplying the validator, and they may override how the descriptor is
 * opened.
 */
package com.dradano.server.library.service;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

//
// Abstract class for easily exposing outside application file provider
//
public abstract class PublicFileProvider extends ContentProvider {

    /**
     * Decides for each request whether a file may be served; anything it throws reaches the caller
     * of openFile as an IllegalArgumentException.
     */
    public interface ValidatorFile {
        boolean isValidFile(Context context, File file) throws Throwable;
    }

    private final ValidatorFile validator;

    protected PublicFileProvider(ValidatorFile validator) {
        this.validator = validator;
    }

    protected ParcelFileDescriptor openPublicFile(File file) throws FileNotFoundException {
        return ParcelFileDescriptor.open(
            file,
            ParcelFileDescriptor.MODE_READ_ONLY
        );
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Splitting with limit 3 keeps the rest of the path whole: "/file/sdcard/a.txt" yields "",
        // "file" and "sdcard/a.txt", and the leading slash is restored below to give
        // /sdcard/a.txt.
        String route = uri.getEncodedPath();
        String[] segments = route == null ? new String[0] : route.split("/", 3);
        if (segments.length != 3 || !"file".equals(segments[1]) || segments[2] == null || segments[2].isEmpty()) {
            throw new IllegalArgumentException("Invalid uri: " + uri);
        }
        if (getContext() == null) {
            throw new IllegalArgumentException("Cannot get provider context");
        }
        // Only the exact mode "r" is accepted, which matches the read-only descriptor opened
        // later.
        if (!"r".equals(mode)) {
            throw new IllegalArgumentException("Only read mode is allowed, but got mode: " + mode);
        }
        File file = new File("/" + segments[2]);
        try {
            if (validator.isValidFile(getContext(), file)) {
                return openPublicFile(file);
            }
        } catch (Throwable error) {
            throw new IllegalArgumentException(error);
        }
        // Reached when the validator returns false.
        throw new IllegalArgumentException("Not allowed uri: " + uri);
    }

    /**
     * The authority comes from this class's own manifest entry, so the built URI routes back to
     * this provider in the form openFile parses.
     */
    protected Uri createFileUri(File file) {
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(Utils.getProviderAuthority(getContext(), this))
            .encodedPath("/file" + file.getAbsolutePath())
            .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

}
