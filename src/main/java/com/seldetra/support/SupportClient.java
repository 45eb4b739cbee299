package com.seldetra.support;

import com.seldetra.FdbcConstants;
import com.seldetra.core.util.Json;
import com.seldetra.license.ActivationClient;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Calls the support service on the activation host ({@code /api/support/...}) with the licence
 * token: the support plan's balance, the subscription's tickets, and raising, replying to,
 * prioritising and closing them. Each call posts a JSON body and reads a JSON answer; a refusal
 * (any status outside 2xx) is a {@link Refused} carrying the service's error code.
 */
public final class SupportClient {

    /**
     * The token is sent as the first member of every request body.
     */
    private final String token;

    public SupportClient(String token) {
        this.token = token;
    }

    /** What the subscription's support plan allows now. */
    public static final class Balance {
        public String tier;
        public boolean canRaise;
        public long priorityRemaining;
        public String priorityResetsAt;
        public long openCount;
        public long awaitingYouCount;
        public long maxFileBytes;
        public long maxFiles;
    }

    /** One page of tickets. */
    public static final class Listing {
        public final List<Summary> tickets = new ArrayList<>();
        public long openCount;
        public long awaitingYouCount;
        public boolean more;
    }

    /** A ticket as it is listed. */
    public static final class Summary {
        public String ticketId;
        public String ticketNumber;
        public String subject;
        public String state;
        public boolean priority;
        public boolean awaitingYou;
        public Instant raisedAt;
        public Instant lastActivityAt;

        /**
         * A missing flag reads false, since parseBoolean is true only for "true", in any case.
         * Malformed times throw from instant, and that failure leaves list and get.
         */
        static Summary of(Map<String, String> fields) {
            Summary s = new Summary();
            s.ticketId = fields.get("ticketId");
            s.ticketNumber = fields.get("ticketNumber");
            s.subject = fields.get("subject");
            s.state = fields.get("state");
            s.priority = Boolean.parseBoolean(fields.get("priority"));
            s.awaitingYou = Boolean.parseBoolean(fields.get("awaitingYou"));
            s.raisedAt = instant(fields.get("raisedAt"));
            s.lastActivityAt = instant(fields.get("lastActivityAt"));
            return s;
        }
    }

    /** A ticket with its thread. */
    public static final class Ticket {
        public Summary summary;
        public String body;
        public String portalUrl;
        public final List<Message> messages = new ArrayList<>();
        public final List<Attachment> attachments = new ArrayList<>();
    }

    /** One message of a ticket's thread; {@code from} is {@code customer} or {@code support}. */
    public static final class Message {
        public Instant at;
        public String from;
        public String author;
        public String text;
    }

    /** A file kept with a ticket. */
    public static final class Attachment {
        public String filename;
        public long bytes;
        public String openUrl;
    }

    /** A ticket to raise. */
    public static final class Draft {
        public String subject;
        public String body;
        public boolean priority;
        /** The error code the request is about, if any. */
        public String code;
        /** The pod the request is about, if any. */
        public String pod;
        public final List<File> files = new ArrayList<>();
    }

    /** A file to attach. */
    public static final class File {
        public final String filename;
        public final byte[] data;
        /** Null when not known. */
        public final String contentType;

        public File(String filename, byte[] data, String contentType) {
            this.filename = filename;
            this.data = data;
            this.contentType = contentType;
        }
    }

    /** What raising a ticket gave. */
    public static final class Raised {
        public String ticketNumber;
        public String ticketId;
        public long attachmentsStored;
        /** Why a priority asked for was not given, or null. */
        public String priorityDenied;
    }

    /** What a reply gave. */
    public static final class Replied {
        public String state;
        public long attachmentsStored;
        /** Files not stored, those the balance did not allow included; null when not known. */
        public Integer attachmentsFailed;
    }

    /** A ticket's priority after it was switched. */
    public static final class Priority {
        public boolean priority;
        public long remaining;
        /**
         * This is set from the service's own message, which then replaces the built text.
         */
        String said;

        /** What to tell the user. */
        public String message() {
            // The service's words win when given; otherwise the text follows the priority flag.
            return said != null ? said : priority
                    ? "This request is now a priority. Priority requests left: " + remaining + "."
                    : "This request is no longer a priority.";
        }
    }

    /** The service's refusal: its error code and words, and when to try again (0: no advice). */
    public static final class Refused extends Exception {
        public final String code;
        public final long retryAfterSeconds;

        public Refused(String code, String message, long retryAfterSeconds) {
            super(message);
            this.code = code;
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }

    public Balance balance() throws IOException, Refused {
        // Fields missing from the answer read as 0, false or null rather than failing.
        Map<String, String> f = Json.read(post(FdbcConstants.SUPPORT_BALANCE_URI).body());
        Balance b = new Balance();
        b.tier = f.get("tier");
        b.canRaise = Boolean.parseBoolean(f.get("canRaise"));
        b.priorityRemaining = number(f.get("priorityRemaining"));
        b.priorityResetsAt = f.get("priorityResetsAt");
        b.openCount = number(f.get("openCount"));
        b.awaitingYouCount = number(f.get("awaitingYouCount"));
        b.maxFileBytes = number(f.get("maxFileBytes"));
        b.maxFiles = number(f.get("maxFiles"));
        return b;
    }

    public Listing list(int pageSize, int offset) throws IOException, Refused {
        String body = post(FdbcConstants.SUPPORT_LIST_URI, "pageSize", pageSize, "offset", offset).body();
        Map<String, String> f = Json.read(body);
        Listing l = new Listing();
        // Tickets come from the "tickets" array; the counts come from the top-level members of the
        // same body.
        Json.objects(body, "tickets").forEach(t -> l.tickets.add(Summary.of(t)));
        l.openCount = number(f.get("openCount"));
        l.awaitingYouCount = number(f.get("awaitingYouCount"));
        l.more = Boolean.parseBoolean(f.get("more"));
        return l;
    }

    public Ticket get(String ticketId) throws IOException, Refused {
        String body = post(FdbcConstants.SUPPORT_GET_URI, "ticketId", ticketId).body();
        Map<String, String> f = Json.read(body);
        Ticket t = new Ticket();
        // A ticket's summary is read from the same top-level members as its body and portal link.
        t.summary = Summary.of(f);
        t.body = f.get("body");
        t.portalUrl = f.get("portalUrl");
        for (Map<String, String> m : Json.objects(body, "messages")) {
            Message message = new Message();
            message.at = instant(m.get("at"));
            message.from = m.get("from");
            message.author = m.get("author");
            message.text = m.get("text");
            t.messages.add(message);
        }
        for (Map<String, String> a : Json.objects(body, "attachments")) {
            Attachment attachment = new Attachment();
            attachment.filename = a.get("filename");
            attachment.bytes = number(a.get("bytes"));
            attachment.openUrl = a.get("openUrl");
            t.attachments.add(attachment);
        }
        return t;
    }

    /** Raises a ticket; files the balance does not allow are left out. */
    public Raised raise(Draft draft, Balance balance) throws IOException, Refused {
        // Files are filtered before posting, so one over the limits is never encoded or sent.
        List<File> allowed = allowed(draft.files, balance);
        Map<String, String> f = Json.read(post(FdbcConstants.SUPPORT_TICKET_URI, "subject", draft.subject,
                "body", draft.body, "priority", draft.priority, "code", draft.code, "pod", draft.pod,
                "files", files(allowed)).body());
        Raised r = new Raised();
        r.ticketNumber = f.get("ticketNumber");
        r.ticketId = f.get("ticketId");
        r.attachmentsStored = number(f.get("attachmentsStored"));
        r.priorityDenied = f.get("priorityDenied");
        return r;
    }

    /** Replies on a ticket; files the balance does not allow are left out and counted as failed. */
    public Replied reply(String ticketId, String text, List<File> files, Balance balance) throws IOException, Refused {
        List<File> allowed = allowed(files, balance);
        Map<String, String> f = Json.read(post(FdbcConstants.SUPPORT_REPLY_URI, "ticketId", ticketId,
                "body", text, "files", files(allowed)).body());
        Replied r = new Replied();
        r.state = f.get("state");
        r.attachmentsStored = number(f.get("attachmentsStored"));
        // This is the service's failures plus the files left out here, so it is always set on this
        // path. For example, 5 files with 3 allowed and 1 reported failed gives 3.
        r.attachmentsFailed = (int) number(f.get("attachmentsFailed")) + files.size() - allowed.size();
        return r;
    }

    /** Switches a ticket's priority on or off. */
    public Priority priority(String ticketId) throws IOException, Refused {
        Map<String, String> f = Json.read(post(FdbcConstants.SUPPORT_PRIORITY_URI, "ticketId", ticketId).body());
        Priority p = new Priority();
        p.priority = Boolean.parseBoolean(f.get("priority"));
        p.remaining = number(f.get("remaining"));
        p.said = f.get("message");
        return p;
    }

    /** Closes a ticket; false when it was closed already. */
    public boolean close(String ticketId) throws IOException, Refused {
        return Boolean.parseBoolean(Json.read(post(FdbcConstants.SUPPORT_CLOSE_URI, "ticketId", ticketId).body())
                .get("closedNow"));
    }

    /** The files within the balance's limits of count and size (a limit of 0: none given). */
    private static List<File> allowed(List<File> files, Balance balance) {
        List<File> allowed = new ArrayList<>();
        for (File file : files) {
            // A file takes a slot only once it is allowed, so an oversized one does not use up the
            // count. With maxFiles 2 and maxFileBytes 1000, files of 500, 2000, 800 and 900 bytes
            // keep 500 and 800. A null balance lets every file through.
            boolean fits = balance == null || ((balance.maxFiles <= 0 || allowed.size() < balance.maxFiles)
                    && (balance.maxFileBytes <= 0 || file.data.length <= balance.maxFileBytes));
            if (fits) {
                allowed.add(file);
            }
        }
        return allowed;
    }

    private static Json.Raw files(List<File> files) {
        // File data goes as Base64 inside the JSON, so the body grows by about a third over the
        // raw bytes.
        return Json.array(files.stream().map(file -> Json.object("filename", file.filename,
                "contentType", file.contentType, "data", Base64.getEncoder().encodeToString(file.data))).toList());
    }

    /** Posts the token and the members given; a refusal is thrown. */
    private ActivationClient.Raw post(String path, Object... members) throws IOException, Refused {
        // Members are name, value pairs, so the token pair goes first. For example, post(path,
        // "ticketId", id) sends {"token":…, "ticketId":…}.
        Object[] all = Arrays.copyOf(new Object[] {"token", token}, 2 + members.length);
        System.arraycopy(members, 0, all, 2, members.length);
        ActivationClient.Raw raw = ActivationClient.postRaw(path, Json.object(all));
        if (!raw.ok()) {
            // The code is the service's own, or else http_ plus the status, e.g. http_503. The
            // retry advice is 0 when absent or not a number.
            throw new Refused(raw.error() != null ? raw.error() : "http_" + raw.status(),
                    raw.message() != null ? raw.message() : "The support service answered HTTP " + raw.status() + ".",
                    number(raw.field("retryAfterSeconds")));
        }
        return raw;
    }

    /**
     * Null, blank or non-numeric text gives 0, so a missing count never fails a call.
     */
    static long number(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Instant instant(String text) {
        // Malformed text throws DateTimeParseException, which is not caught here.
        return text == null ? null : Instant.parse(text);
    }
}
