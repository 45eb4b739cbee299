package com.seldetra.support;

import com.seldetra.FdbcConstants;
import com.seldetra.core.http.ConsoleServer;
import com.seldetra.core.util.Json;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The support window: a console page for the support plan's balance and the subscription's
 * tickets, with the same actions as the Bridge's {@code support} op (balance, list, get, raise with
 * files, reply, priority, close), each a POST of JSON to {@code /api/<action>}. A refusal of the
 * support service is answered 403 with its code, {@code {"error", "message", "retryAfterSeconds"}}.
 */
public final class SupportServer extends ConsoleServer {

    /** The most of the driver's log that is attached to a request. */
    static final int LOG_TAIL_BYTES = 256 * 1024;

    /** Tickets a list page shows. */
    static final int PAGE = 25;

    private final String host;
    private final String user;
    private final String account;

    private SupportServer(String host, String user, String account) {
        this.host = host;
        this.user = user;
        this.account = account;
    }

    /** Starts the window's server, the request form filled in with the host, user and account given. */
    public static SupportServer start(String host, String user, String account) throws IOException {
        SupportServer server = new SupportServer(host, user, account);
        // An IOException from begin reaches the caller, which reports it as FDBC-7013.
        server.begin();
        return server;
    }

    /** The end of the driver's log, at most {@value #LOG_TAIL_BYTES} bytes; empty when there is none. */
    public static byte[] logTail() {
        Path log = FdbcConstants.configDir().resolve(FdbcConstants.LOG_FILE);
        try (RandomAccessFile file = new RandomAccessFile(log.toFile(), "r")) {
            // A 1,000,000-byte log gives from = 1,000,000 - 262,144 = 737,856 and a 262,144-byte
            // tail; a 10,000-byte log gives from = 0 and is read whole. The length never exceeds
            // LOG_TAIL_BYTES, so the int cast cannot overflow.
            long from = Math.max(0, file.length() - LOG_TAIL_BYTES);
            byte[] tail = new byte[(int) (file.length() - from)];
            file.seek(from);
            file.readFully(tail);
            return tail;
        } catch (IOException e) {
            // A missing or unreadable log gives an empty array, which raise takes as no log to
            // attach.
            return new byte[0];
        }
    }

    @Override
    protected String indexAsset() {
        return "support.html";
    }

    @Override
    protected String description() {
        return "support window";
    }

    @Override
    protected boolean handle(String path, HttpExchange request) throws Exception {
        // Answering false tells the caller this path was not handled here.
        if (!path.startsWith("/api/")) {
            return false;
        }
        String body = read(request);
        // The body is read once: this flat map gives the fields, and Json.objects reads the
        // "files" arrays from the same text.
        Map<String, String> asked = Json.read(body);
        // Null when the page sent none; passed on as it is.
        String ticketId = asked.get("ticketId");
        try {
            String answer = switch (path) {
                case "/api/context" -> Json.object("host", host, "user", user, "account", account,
                        "logBytes", logTail().length);
                // The page's balance view always fetches fresh, which also replaces the balance
                // kept for raise and reply.
                case "/api/balance" -> balance(SupportSession.balance(true));
                case "/api/list" -> list(SupportSession.run(c -> c.list(PAGE, (int) SupportClient.number(asked.get("offset")))));
                case "/api/get" -> ticket(SupportSession.run(c -> c.get(ticketId)));
                case "/api/raise" -> raise(asked, files(Json.objects(body, "files")));
                case "/api/reply" -> {
                    List<SupportClient.File> files = files(Json.objects(body, "files"));
                    // The kept balance is passed rather than a fresh one, saving a service call;
                    // it is stale at most until the next change, which invalidates it.
                    SupportClient.Balance current = SupportSession.balance(false);
                    SupportClient.Replied replied =
                            SupportSession.run(c -> c.reply(ticketId, asked.get("body"), files, current));
                    // Invalidated after every change, so the next balance(false) fetches counts
                    // that include it.
                    SupportSession.invalidate();
                    yield Json.object("state", replied.state, "attachmentsStored", replied.attachmentsStored,
                            "attachmentsFailed", replied.attachmentsFailed);
                }
                case "/api/priority" -> {
                    SupportClient.Priority flip = SupportSession.run(c -> c.priority(ticketId));
                    SupportSession.invalidate();
                    yield Json.object("priority", flip.priority, "priorityRemaining", flip.remaining,
                            "message", flip.message());
                }
                case "/api/close" -> {
                    boolean closedNow = SupportSession.run(c -> c.close(ticketId));
                    SupportSession.invalidate();
                    yield Json.object("closedNow", closedNow);
                }
                // An unknown /api/ path gives null, which is reported below as not handled.
                default -> null;
            };
            if (answer == null) {
                return false;
            }
            json(request, HttpURLConnection.HTTP_OK, answer);
        } catch (SupportClient.Refused refused) {
            json(request, 403, Json.object("error", refused.code, "message", refused.getMessage(),
                    "retryAfterSeconds", refused.retryAfterSeconds));
        }
        return true;
    }

    private static String raise(Map<String, String> asked, List<SupportClient.File> files)
            throws IOException, SupportClient.Refused {
        SupportClient.Draft draft = new SupportClient.Draft();
        draft.subject = asked.get("subject");
        draft.body = asked.get("body");
        // parseBoolean gives true only for "true" in any case; absent or any other text is false.
        draft.priority = Boolean.parseBoolean(asked.get("priority"));
        draft.code = asked.get("code");
        draft.pod = asked.get("pod");
        draft.files.addAll(files);
        // The log goes last, after the page's files, and only when the page asked for it.
        byte[] log = Boolean.parseBoolean(asked.get("includeLog")) ? logTail() : new byte[0];
        if (log.length > 0) {
            draft.files.add(new SupportClient.File("fdbc-driver.log", log, "text/plain"));
        }
        SupportClient.Balance current = SupportSession.balance(false);
        SupportClient.Raised raised = SupportSession.run(c -> c.raise(draft, current));
        SupportSession.invalidate();
        return Json.object("ticketNumber", raised.ticketNumber, "ticketId", raised.ticketId,
                "attachmentsStored", raised.attachmentsStored, "priorityDenied", raised.priorityDenied);
    }

    /** The files the page sent, {@code {"filename", "data": base64}} each. */
    private static List<SupportClient.File> files(List<Map<String, String>> sent) {
        List<SupportClient.File> files = new ArrayList<>();
        for (Map<String, String> file : sent) {
            files.add(new SupportClient.File(file.get("filename"),
                    Base64.getDecoder().decode(file.getOrDefault("data", "")), file.get("contentType")));
        }
        return files;
    }

    private static String balance(SupportClient.Balance b) {
        return Json.object("tier", b.tier, "canRaise", b.canRaise, "priorityRemaining", b.priorityRemaining,
                "priorityResetsAt", b.priorityResetsAt, "openCount", b.openCount,
                "awaitingYouCount", b.awaitingYouCount, "maxFileBytes", b.maxFileBytes, "maxFiles", b.maxFiles);
    }

    private static String list(SupportClient.Listing listing) {
        List<String> tickets = new ArrayList<>();
        for (SupportClient.Summary s : listing.tickets) {
            tickets.add(summary(s).toString());
        }
        return Json.object("tickets", Json.array(tickets), "openCount", listing.openCount,
                "awaitingYouCount", listing.awaitingYouCount, "more", listing.more);
    }

    private static Json.Raw summary(SupportClient.Summary s) {
        return new Json.Raw(Json.object("ticketId", s.ticketId, "ticketNumber", s.ticketNumber, "subject", s.subject,
                "state", s.state, "priority", s.priority, "awaitingYou", s.awaitingYou, "raisedAt", s.raisedAt,
                "lastActivityAt", s.lastActivityAt));
    }

    private static String ticket(SupportClient.Ticket t) {
        List<String> messages = new ArrayList<>();
        for (SupportClient.Message m : t.messages) {
            messages.add(Json.object("at", m.at, "from", m.from, "author", m.author, "text", m.text));
        }
        List<String> attachments = new ArrayList<>();
        for (SupportClient.Attachment a : t.attachments) {
            attachments.add(Json.object("filename", a.filename, "bytes", a.bytes, "openUrl", a.openUrl));
        }
        // The ticket nests the same summary shape the list uses, so the page reads both alike.
        return Json.object("ticket", summary(t.summary), "body", t.body, "portalUrl", t.portalUrl,
                "messages", Json.array(messages), "attachments", Json.array(attachments));
    }
}
