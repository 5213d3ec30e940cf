/* Stand-in for Cloudinary's uploader (an image hosting service): writes the bytes to a local file and answers like the service. */
package com.cloudinary;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

public class Uploader {
    private final Cloudinary cloudinary;

    Uploader(Cloudinary cloudinary) {
        this.cloudinary = cloudinary;
    }

    @SuppressWarnings("rawtypes")
    public JSONObject upload(InputStream file, Map options) throws IOException {
        byte[] bytes = file.readAllBytes();
        Object id = options == null ? null : options.get("public_id");
        String publicId = id != null ? id.toString() : "uploads/" + UUID.randomUUID();
        File target = cloudinary.fileFor(publicId);
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        Files.write(target.toPath(), bytes);
        try {
            JSONObject result = new JSONObject();
            result.put("public_id", publicId);
            result.put("url", cloudinary.url(publicId));
            result.put("bytes", bytes.length);
            result.put("format", "png");
            return result;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
