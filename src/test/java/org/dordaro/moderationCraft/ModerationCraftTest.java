// Runs ModerationCraft on the stand-in server, as its main does, and checks what it prints and the files it leaves.
package org.dordaro.moderationCraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.ChatServer;
import standin.StandInServer;

/**
 * Each test gets a fresh plugins folder and may write config.conf into it. It then starts a
 * StandInServer whose printed lines go to a byte buffer, feeds it console lines, and stops it.
 * Stopping waits for queued async tasks, so their output and files are complete before the asserts
 * read them. Replies are matched as "[NAME] " plus a colour code, which is § followed by one
 * character. The notice test also starts ChatServer on a free port and points the config's URLs at
 * it.
 */
class ModerationCraftTest {
    // No notices, so that no test calls an outside address
    static final String QUIET = "useDiscord=false\nuseTelegram=false\n";

    /**
     * JUnit gives each test its own empty folder, so reports.txt and config.conf never carry over
     * from one test to the next.
     */
    @TempDir
    Path plugins;

    Path dataFile(String name) {
        return plugins.resolve("ModerationCraft").resolve(name);
    }

    // Writes config.conf unless it is null and starts the server, which prints to out
    StandInServer start(String config, ByteArrayOutputStream out) throws Exception {
        if (config != null) {
            // Files.writeString does not create missing parent folders, so the data folder is made
            // first.
            Files.createDirectories(dataFile(""));
            Files.writeString(dataFile("config.conf"), config);
        }
        // Autoflush sends each println to the buffer at once, and UTF-8 matches the decoding in
        // run, so the § of colour codes survives.
        StandInServer server = new StandInServer(plugins.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.start();
        return server;
    }

    // Starts the server, feeds it the console lines and stops it
    String run(String config, String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer server = start(config, out);
        for (String line : lines) {
            server.console(line);
        }
        // Stopping before reading the buffer waits for tasks the plug-in ran asynchronously, such
        // as notices.
        server.stop();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void firstStartWritesTemplateAndEmptyReports() throws Exception {
        // With no config.conf the plug-in writes its template, whose placeholder webhook then
        // counts as unset and is logged as SEVERE.
        String out = run(null);
        assertTrue(Files.readString(dataFile("config.conf")).contains("discordWebhookUrl=https://discord.com/api/webhooks/your-webhook-id-here\n"));
        assertEquals("", Files.readString(dataFile("reports.txt")));
        assertTrue(out.contains("Configuration file created with default values."));
        assertTrue(out.contains("SEVERE: [ModerationCraft] Discord webhook URL is not set."));
    }

    @Test
    void reportIsAppendedAndConfirmed() throws Exception {
        // Only Alice's first report is stored: the console is refused, and "/report Bob" has no
        // reason, so it gets the usage line; the reason's words are joined back with single
        // spaces.
        String out = run(QUIET, "join Alice", "Alice /report Bob spam and grief", "console /report Bob spam", "Alice /report Bob");
        assertEquals("Alice,Bob,spam and grief\n", Files.readString(dataFile("reports.txt")));
        assertTrue(out.contains("[Alice] \u00a7aYour report has been submitted."));
        assertTrue(out.contains("[console] \u00a7cYou cannot send a report from the Console."));
        assertTrue(out.contains("[Alice] \u00a7cUsage: /report <player> <reason>"));
    }

    @Test
    void checkReportsListsForAdminsOnly() throws Exception {
        String out = run(QUIET, "join Alice", "join Carol", "op Alice", "Alice /report Bob spam and grief", "Alice /checkreports", "Carol /checkreports");
        assertTrue(out.contains("[Alice] \u00a7e1: Alice reported Bob for: spam and grief"));
        assertTrue(out.contains("[Carol] \u00a7cYou do not have permission to check reports."));
        assertFalse(out.contains("[Carol] \u00a7e1:"));
    }

    @Test
    void deleteReportShiftsLaterIds() throws Exception {
        // Trace: two reports are made; deleting 1 removes Bob's, so Dave's becomes ID 1; no
        // argument gives usage, "one" is not a number, and 2 is now out of range.
        String out = run(QUIET, "join Alice", "op Alice", "Alice /report Bob spam", "Alice /report Dave grief",
                "Alice /deletereport 1", "Alice /checkreports", "Alice /deletereport", "Alice /deletereport one", "Alice /deletereport 2");
        assertTrue(out.contains("[Alice] \u00a7aReport deleted."));
        assertTrue(out.contains("[Alice] \u00a7e1: Alice reported Dave for: grief"));
        assertFalse(out.contains("reported Bob"));
        assertTrue(out.contains("Usage: /deletereport <reportID>"));
        assertTrue(out.contains("Invalid report ID."));
        assertTrue(out.contains("Report ID out of range."));
    }

    @Test
    void approvedReportWarnsOnJoin() throws Exception {
        // After approving 1, "one" is not a number and 2 matches no report; Bob joins only after
        // the approval, so the join handler finds his warning.
        String out = run(QUIET, "join Alice", "op Alice", "Alice /report Bob spam and grief", "Alice /approve 1",
                "Alice /approve one", "Alice /approve 2", "join Bob");
        assertTrue(out.contains("[Alice] \u00a7aWarning issued to Bob: spam and grief"));
        assertTrue(out.contains("Invalid report ID."));
        assertTrue(out.contains("Report not found."));
        assertTrue(out.contains("[Bob] \u00a7eYou got warned for: spam and grief"));
    }

    @Test
    void reportNoticesReachDiscordAndTelegram() throws Exception {
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        // Port 0 picks a free port; ChatServer prints each notice it accepts into chat.
        HttpServer chatServer = ChatServer.start(0, new PrintStream(chat, true, StandardCharsets.UTF_8));
        String url = "http://127.0.0.1:" + chatServer.getAddress().getPort();
        String telegram = "telegramApiUrl=" + url + "\ntelegramBotToken=T0K3N\ntelegramChatId=42\n";
        String webhook = "discordWebhookUrl=" + url + "/api/webhooks/1/abc\n";
        // The quotes in the reason check that the Discord JSON body and the Telegram query carry
        // the text through unchanged.
        String report = "Alice /report Bob he said \"hi\"";
        String notice = "Alice reported Bob for: he said \"hi\"\n";
        try {
            run(telegram + webhook, "join Alice", report);
            // Matching the whole buffer also checks the order: the Discord line first, then the
            // Telegram line.
            assertEquals("discord: " + notice + "telegram 42: " + notice, chat.toString(StandardCharsets.UTF_8));
            chat.reset();
            run(telegram + webhook + "useDiscord=false\n", "join Alice", report);
            assertEquals("telegram 42: " + notice, chat.toString(StandardCharsets.UTF_8));
            chat.reset();
            // The template's placeholder webhook counts as unset, so Discord is skipped even
            // though useDiscord is not turned off.
            run(telegram + "discordWebhookUrl=https://discord.com/api/webhooks/your-webhook-id-here\n", "join Alice", report);
            assertEquals("telegram 42: " + notice, chat.toString(StandardCharsets.UTF_8));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            chatServer.stop(0);
        }
        // A webhook that never answers does not hold up the report's reply
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer server;
        // This socket never accepts a connection, so an HTTP request to it gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server = start("useTelegram=false\ndiscordWebhookUrl=http://127.0.0.1:" + silent.getLocalPort() + "/api/webhooks/1/abc\n", out);
            server.console("join Alice");
            // The call runs on another thread and fails after three seconds, so the /report
            // command must return without waiting for the webhook.
            assertTimeoutPreemptively(Duration.ofSeconds(3), () -> server.console(report));
        }
        server.stop();
        // The confirmation is printed even though the webhook never answered.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("[Alice] \u00a7aYour report has been submitted."));
    }
}
