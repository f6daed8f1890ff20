// Part of the backend stand-in (stubs/server): reads a multipart/form-data body into its text
// parts and its one file part.
package com.soltadex.backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Multipart {

    private final Map<String, String> texts = new HashMap<>();
    private String fileName;
    private byte[] fileBytes;

    Multipart(String contentType, byte[] body) {
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundaryMatch.find()) {
            texts.put("reqObject", new String(body, StandardCharsets.UTF_8));
            return;
        }
        byte[] delimiter = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0 || partStart > body.length) {
                break;
            }
            byte[] part = Arrays.copyOfRange(body, partStart, next - 2);
            int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(part, headerEnd + 4, part.length);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                fileName = file.group(1);
                fileBytes = content;
            } else if (name.find()) {
                texts.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    String text(String name) {
        return texts.get(name);
    }

    String fileName() {
        return fileName;
    }

    byte[] fileBytes() {
        return fileBytes;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
