/* Stand-in for Cloudinary's client (an image hosting service): keeps "uploaded" images as local files under <cloudinary.dir>/<cloud_name>/<public_id>.png. */
package com.cloudinary;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Cloudinary {
    private static final String SCHEME = "cloudinary://";

    final String cloudName;

    /** Reads a "cloudinary://api_key:api_secret@cloud_name" setting. */
    public Cloudinary(String url) {
        if (url == null || !url.startsWith(SCHEME)) {
            throw new IllegalArgumentException("Not a cloudinary:// setting: " + url);
        }
        String rest = url.substring(SCHEME.length());
        String name = rest.substring(rest.lastIndexOf('@') + 1);
        int end = name.indexOf('?');
        cloudName = end >= 0 ? name.substring(0, end) : name;
        if (cloudName.isEmpty() || cloudName.contains("/")) {
            throw new IllegalArgumentException("No cloud name in cloudinary setting");
        }
    }

    @SuppressWarnings("rawtypes")
    public static Map emptyMap() {
        return new HashMap();
    }

    public Uploader uploader() {
        return new Uploader(this);
    }

    /** The file: URL of the stored image with this public id. */
    public String url(String publicId) {
        return fileFor(publicId).toURI().toString();
    }

    File fileFor(String publicId) {
        String root = System.getProperty("cloudinary.dir", "stubs/cloudinary");
        return new File(new File(root, cloudName), publicId + ".png");
    }
}
