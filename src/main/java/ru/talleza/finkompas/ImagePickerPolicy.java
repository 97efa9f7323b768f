/*
 * Decides how the app fulfils an image or file chooser request, and checks the results that come
 * back. choose() sorts the accepted MIME types with isImageOnly() and picks the system photo
 * picker, the gallery or the document chooser, along with a selection limit and whether to offer
 * the camera. The remaining methods check results: whether an authority is this app's own
 * provider, whether such a result may be used, and whether the result count fits the plan's limit.
 */
package ru.talleza.finkompas;

import android.os.Build;

import java.util.Locale;

/** Pure routing rules for image picker requests. */
final class ImagePickerPolicy {
    /**
     * Selection cap for the photo picker and gallery routes when multiple images are allowed.
     */
    static final int MAX_IMAGES = 20;

    private ImagePickerPolicy() {
    }

    /**
     * True only if every comma-separated token in every entry is an image type or extension. For
     * example, {"image/png,.jpg"} passes. {"image/png,application/pdf"}, a null entry or an empty
     * token from "" or a trailing comma fail, and an empty array is false.
     */
    static boolean isImageOnly(String[] acceptedMimeTypes) {
        if (acceptedMimeTypes == null || acceptedMimeTypes.length == 0) return false;
        boolean hasImage = false;
        for (String accepted : acceptedMimeTypes) {
            if (accepted == null) return false;
            for (String token : accepted.split(",", -1)) {
                if (!isImageToken(token)) return false;
                hasImage = true;
            }
        }
        return hasImage;
    }

    /**
     * Unlike isImageOnly, one image token among others is enough, and null entries are skipped.
     */
    private static boolean hasImages(String[] acceptedMimeTypes) {
        if (acceptedMimeTypes == null) return false;
        for (String accepted : acceptedMimeTypes) {
            if (accepted != null) {
                for (String token : accepted.split(",", -1)) {
                    if (isImageToken(token)) return true;
                }
            }
        }
        return false;
    }

    private static boolean isImageToken(String value) {
        // Tokens are trimmed and lower-cased first, so " IMAGE/PNG" matches.
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "image/*":
            case "image/heic":
            case "image/jpeg":
            case "image/webp":
            case "image/png":
            case ".heic":
            case ".jpg":
            case ".jpeg":
            case ".webp":
            case ".png":
                return true;
            default:
                return false;
        }
    }

    enum Route { PHOTO_PICKER, GALLERY, DOCUMENT }

    static final class Plan {
        final Route route;
        final boolean allowMultiple;
        final int selectionLimit;
        final boolean includeCamera;

        Plan(Route route, boolean allowMultiple, int selectionLimit, boolean includeCamera) {
            this.route = route;
            this.allowMultiple = allowMultiple;
            this.selectionLimit = selectionLimit;
            this.includeCamera = includeCamera;
        }
    }

    /**
     * Uses the document chooser unless only images are accepted without camera capture; the
     * system photo picker is chosen on API 33+ when it can hold the whole selection.
     */
    static Plan choose(
        int sdkInt,
        String[] acceptedMimeTypes,
        boolean cameraCapture,
        boolean multiple,
        boolean systemPhotoPickerAvailable,
        int maxSelectionItems
    ) {
        boolean imageOnly = isImageOnly(acceptedMimeTypes);
        // Camera capture forces the document chooser. The camera is offered only if some accepted
        // token is an image type, and the limit stays unbounded.
        if (!imageOnly || cameraCapture) {
            return new Plan(Route.DOCUMENT, multiple, Integer.MAX_VALUE,
                cameraCapture && hasImages(acceptedMimeTypes));
        }
        // The photo picker is used for multiple selection only if it can hold MAX_IMAGES. With
        // multiple set and maxSelectionItems 10, the plan falls back to GALLERY, still limited to
        // 20.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU
            && systemPhotoPickerAvailable
            && (!multiple || maxSelectionItems >= MAX_IMAGES)) {
            return new Plan(Route.PHOTO_PICKER, multiple, multiple ? MAX_IMAGES : 1, false);
        }
        return new Plan(Route.GALLERY, multiple, multiple ? MAX_IMAGES : 1, false);
    }

    /**
     * Drops any userinfo before the last '@' and compares the rest exactly. For example, x@auth
     * matches a current authority of auth, and with no '@', lastIndexOf gives -1, so the whole
     * string is compared.
     */
    static boolean isOwnProviderAuthority(String authority, String currentAuthority) {
        if (authority == null || currentAuthority == null) return false;
        int index = authority.lastIndexOf('@');
        return currentAuthority.equals(authority.substring(index + 1));
    }

    /** Accepts an own-provider result only while a camera result is allowed, for the capture URI and a non-empty file. */
    static boolean allowsOwnProviderResult(
        boolean cameraResultAllowed,
        boolean captureUri,
        long fileSize
    ) {
        return cameraResultAllowed && captureUri && fileSize > 0L;
    }

    /**
     * Zero results are within the limit, but a limit of zero or less rejects every count.
     */
    static boolean isResultWithinSelectionLimit(int resultCount, int selectionLimit) {
        return resultCount >= 0 && selectionLimit > 0 && resultCount <= selectionLimit;
    }
}
