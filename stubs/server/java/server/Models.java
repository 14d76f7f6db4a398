// Stand-in for the shop-admin app's backend server, which can't be had here.
// Data classes kept in memory by StubServer, plus the JSON date and multipart helpers.
// Field names are the JSON keys the app reads; fields marked @Internal never go over the wire.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Models {
    private Models() {}

    /** Read from the seed, never sent to or accepted from the app. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Internal {}

    static class Category { int id; String name; }

    static class Organization { int id; String name; String support_email; String prize_email; }

    static class Chain { int id; String name; Date created_at; Date updated_at; }

    static class Shop {
        int id;
        String name;
        boolean cnc_enabled;
        List<String> parameter_options;
        boolean approval_required;
        int active_followers;
        int total_followers;
        Organization organization;
        Chain chain;
        List<Category> shopcategories = new ArrayList<>();
        @Internal Integer logo_media_id;
    }

    static class User {
        int id;
        String email;
        boolean should_consent;
        @Internal String password;
        @Internal int shop_id;
        @Internal List<Integer> shop_ids = new ArrayList<>();
    }

    static class Urls { String original, large, mobile, thumbnail; }

    static class Media {
        int id;
        String filetype;
        Urls urls;
        int width, height;
        @Internal byte[] bytes;
    }

    static class PostPeriod { Integer id; Date start; Date stop; }

    static class PostField { Integer id; String content; int postfieldtype_id; }

    static class Campaign {
        int id = -1;
        String name;
        List<PostPeriod> postperiods = new ArrayList<>();
        List<Category> postcategories = new ArrayList<>();
        List<PostField> postfields = new ArrayList<>();
        Media thumbnail;
        boolean collectible;
        int views;
        Integer mall_visits;
        int redemptions;
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        String author_type;
        boolean approved = true;
        Date created_at, updated_at, deleted_at;
        @Internal int shop_id;
    }

    static class Message {
        String content;
        Date updated_at;
        String sender_type;
        boolean with_post; // seed only: the guest's message carries the reserved post
    }

    static class Conversation {
        int id;
        int shop_id;
        int campaign_id;
        String state;
        Map<String, String> guest = new LinkedHashMap<>();
        Date pickup_deadline;
        List<Message> messages = new ArrayList<>();
    }

    /** Shape of seed.json. Media entries are {id,width,height,color} and become generated JPEGs. */
    static class Seed {
        List<User> users = new ArrayList<>();
        List<Shop> shops = new ArrayList<>();
        List<Category> postcategories = new ArrayList<>();
        JsonArray media = new JsonArray();
        List<Campaign> campaigns = new ArrayList<>();
        List<Conversation> conversations = new ArrayList<>();
        Map<String, Integer> legacy_jwts = new LinkedHashMap<>();
    }

    // ---- dates: yyyy-MM-dd'T'HH:mm:ssZ out (UTC), that or ISO-8601 in; the seed may say "+2d", "-3h", "now"

    private static final DateTimeFormatter APP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final Pattern RELATIVE = Pattern.compile("([+-]\\d+)([dhm])");

    static String formatDate(Date d) {
        return APP_FORMAT.format(d.toInstant().atOffset(ZoneOffset.UTC));
    }

    static Date parseDate(String s, boolean allowRelative) {
        String t = s.trim();
        if (allowRelative) {
            if (t.equals("now")) return new Date();
            Matcher m = RELATIVE.matcher(t);
            if (m.matches()) {
                long unit = switch (m.group(2)) { case "d" -> 86_400_000L; case "h" -> 3_600_000L; default -> 60_000L; };
                return new Date(System.currentTimeMillis() + Long.parseLong(m.group(1)) * unit);
            }
        }
        try {
            return Date.from(OffsetDateTime.parse(t, APP_FORMAT).toInstant());
        } catch (DateTimeParseException ignored) { }
        try {
            return Date.from(OffsetDateTime.parse(t).toInstant()); // 'Z', +hh:mm, fractions
        } catch (DateTimeParseException ignored) { }
        try {
            return Date.from(Instant.parse(t));
        } catch (DateTimeParseException e) {
            throw new JsonParseException("bad date '" + s + "', expected yyyy-MM-dd'T'HH:mm:ssZ");
        }
    }

    static final class DateAdapter extends TypeAdapter<Date> {
        private final boolean allowRelative;
        DateAdapter(boolean allowRelative) { this.allowRelative = allowRelative; }

        @Override public void write(JsonWriter out, Date d) throws IOException {
            if (d == null) out.nullValue(); else out.value(formatDate(d));
        }

        @Override public Date read(JsonReader in) throws IOException {
            JsonToken t = in.peek();
            if (t == JsonToken.NULL) { in.nextNull(); return null; }
            if (t == JsonToken.NUMBER) return new Date(in.nextLong());
            return parseDate(in.nextString(), allowRelative);
        }
    }

    // ---- multipart/form-data

    static class Part {
        String name, filename, contentType;
        byte[] data;
    }

    static Map<String, Part> parseMultipart(byte[] body, String contentType) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) throw new IllegalArgumentException("multipart without boundary");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) throw new IllegalArgumentException("broken multipart body");
            Part p = new Part();
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    p.name = attribute(line, "name");
                    p.filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            p.data = Arrays.copyOfRange(body, headerEnd + blank.length, Math.max(headerEnd + blank.length, next - 2));
            if (p.name != null) parts.put(p.name, p);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
