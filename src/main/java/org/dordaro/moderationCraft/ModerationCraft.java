/*
 * Runs a player-report plugin on a Bukkit server. The /report command stores each report in an
 * in-memory list and appends it to reports.txt, then posts it to a Discord webhook and a Telegram
 * bot on async tasks when each is configured. Admins with reportsystem.admin can list, delete and
 * approve reports by their 1-based position in that list, and approving adds a timestamped warning
 * under the reported name. A player sees these warnings on each join until they are 30 days old,
 * after which they are dropped. onEnable runs loadConfig first, because the send paths read the
 * fields it fills.
 */
package org.dordaro.moderationCraft;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ModerationCraft extends JavaPlugin implements TabExecutor, Listener {
    /**
     * Reports are appended to this file, which is reopened for each write; nothing in this class
     * reads it back.
     */
    private File reportFile;
    private File configFile;
    /**
     * These three stay null when config.conf has no line for their key.
     */
    private String discordWebhookUrl;
    private String telegramBotToken;
    private String telegramChatId;
    /**
     * The generated template writes no telegramApiUrl line, so this default stays in effect unless
     * such a line is added by hand.
     */
    private String telegramApiUrl = "https://api.telegram.org";
    /**
     * Both flags start true, and a matching config line replaces them.
     */
    private boolean useDiscord = true;
    private boolean useTelegram = true;
    /**
     * Keys are the reported name exactly as typed in /report, and the join handler looks them up
     * with the player's getName; HashMap keys are case-sensitive.
     */
    private final Map<String, List<Warning>> playerWarnings = new HashMap<>();
    /**
     * A report's ID is its index plus one, so removing an entry renumbers every later one.
     */
    private final List<Report> reports = new ArrayList<>();

    @Override
    public void onEnable() {
        loadConfig();
        reportFile = new File(getDataFolder(), "reports.txt");
        if (!reportFile.exists()) {
            try {
                // The result of mkdir is not checked; if the folder is missing, createNewFile then
                // throws IOException.
                getDataFolder().mkdir();
                reportFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // getCommand returns null for a name that plugin.yml does not declare, so all four of
        // these names must be declared there.
        getCommand("report").setExecutor(this);
        getCommand("checkreports").setExecutor(this);
        getCommand("deletereport").setExecutor(this);
        getCommand("approve").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
    }

    private void loadConfig() {
        configFile = new File(getDataFolder(), "config.conf");
        if (!configFile.exists()) {
            try {
                getDataFolder().mkdir();
                configFile.createNewFile();
                // The placeholder values written here are the exact strings that the checks below
                // and in onCommand treat as unset.
                try (FileWriter writer = new FileWriter(configFile)) {
                    writer.write("# (C) Sample Works Ltd\n");
                    writer.write("# Sample Development Team\n");
                    writer.write("# Please change everything after #settings\n");
                    writer.write("\n");
                    writer.write("# Settings\n");
                    writer.write("discordWebhookUrl=https://discord.com/api/webhooks/your-webhook-id-here\n");
                    writer.write("telegramBotToken=your-telegram-bot-token\n");
                    writer.write("telegramChatId=your-telegram-chat-id\n");
                    writer.write("useDiscord=true\n");
                    writer.write("useTelegram=true\n");
                }
                getLogger().info("Configuration file created with default values. Please set the Discord webhook URL and Telegram bot details in the config file.");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Lines are matched by key prefix, and comments, blank lines and unknown keys fall
        // through. A repeated key keeps its last value. Splitting with limit 2 keeps later '='
        // signs in the value, so "discordWebhookUrl=a=b" gives "a=b".
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("discordWebhookUrl=")) {
                    discordWebhookUrl = line.split("=", 2)[1];
                } else if (line.startsWith("telegramBotToken=")) {
                    telegramBotToken = line.split("=", 2)[1];
                } else if (line.startsWith("telegramChatId=")) {
                    telegramChatId = line.split("=", 2)[1];
                } else if (line.startsWith("telegramApiUrl=")) {
                    telegramApiUrl = line.split("=", 2)[1];
                } else if (line.startsWith("useDiscord=")) {
                    // parseBoolean returns true only for "true" in any case, so a value such as
                    // "yes" or "1" turns the service off.
                    useDiscord = Boolean.parseBoolean(line.split("=", 2)[1]);
                } else if (line.startsWith("useTelegram=")) {
                    useTelegram = Boolean.parseBoolean(line.split("=", 2)[1]);
                }
            }
            // This only logs an error and does not disable the service; onCommand repeats the test
            // before each send.
            if (useDiscord && (discordWebhookUrl == null || discordWebhookUrl.isEmpty() || discordWebhookUrl.endsWith("your-webhook-id-here"))) {
                getLogger().severe("Discord webhook URL is not set. Please update config.conf with a valid webhook URL.");
                getLogger().severe("To get the Webhook URL, please follow the instructions here>>> https://support.discord.com/hc/en-us/articles/228383668-Intro-to-Webhooks");
            }
            if (useTelegram && (telegramBotToken == null || telegramBotToken.isEmpty() || telegramChatId == null || telegramChatId.isEmpty()
                    || telegramBotToken.equals("your-telegram-bot-token") || telegramChatId.equals("your-telegram-chat-id"))) {
                getLogger().severe("Telegram bot token or chat ID is not set. Please update config.conf with valid Telegram details.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each branch returns true once its command is recognised, which stops Bukkit from
        // printing the plugin.yml usage text; false is returned only for an unrecognised name.
        if (command.getName().equalsIgnoreCase("report")) {
            if (sender instanceof Player) {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /report <player> <reason>");
                    return true;
                }
                Player reporter = (Player) sender;
                String reportedPlayer = args[0];
                // Every argument after the name forms the reason: "/report Steve spam and grief"
                // gives reportedPlayer "Steve" and reason "spam and grief".
                String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

                // Handle the report
                reportPlayer(reporter.getName(), reportedPlayer, reason);

                // Notify via Discord and Telegram if configured, off the server thread so that a slow
                // endpoint does not hold up the tick
                if (useDiscord && discordWebhookUrl != null && !discordWebhookUrl.endsWith("your-webhook-id-here")) {
                    getServer().getScheduler().runTaskAsynchronously(this, () -> sendToDiscord(reporter.getName(), reportedPlayer, reason));
                }
                // Null and the template's placeholders are checked here; an empty token or chat ID
                // still produces a request.
                if (useTelegram && telegramBotToken != null && telegramChatId != null && !telegramBotToken.equals("your-telegram-bot-token") && !telegramChatId.equals("your-telegram-chat-id")) {
                    getServer().getScheduler().runTaskAsynchronously(this, () -> sendToTelegram(reporter.getName(), reportedPlayer, reason));
                }
                reporter.sendMessage(ChatColor.GREEN + "Your report has been submitted.");
            } else {
                sender.sendMessage(ChatColor.RED + "You cannot send a report from the Console.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("checkreports")) {
            // Listing reports needs the same permission as deleting or approving them.
            if (sender.hasPermission("reportsystem.admin")) {
                showReports(sender);
            } else {
                sender.sendMessage(ChatColor.RED + "You do not have permission to check reports.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("deletereport")) {
            if (!sender.hasPermission("reportsystem.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage(ChatColor.YELLOW + "Usage: /deletereport <reportID>");
                return true;
            }
            String reportId = args[0];
            deleteReport(sender, reportId);
            return true;
        }


        if (command.getName().equalsIgnoreCase("approve")) {
            if (!sender.hasPermission("reportsystem.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage(ChatColor.RED + "Usage: /approve <report id>");
                return true;
            }
            int reportId;
            try {
                // IDs use the numbering that showReports prints, and getReportById checks the
                // range.
                reportId = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Invalid report ID.");
                return true;
            }
            Report report = getReportById(reportId);
            if (report == null) {
                sender.sendMessage(ChatColor.RED + "Report not found.");
                return true;
            }
            long issuedAt = System.currentTimeMillis();
            // The report stays in the list, so approving the same ID twice adds two warnings.
            playerWarnings.computeIfAbsent(report.reportedPlayer, k -> new ArrayList<>()).add(new Warning(report.reason, issuedAt));
            sender.sendMessage(ChatColor.GREEN + "Warning issued to " + report.reportedPlayer + ": " + report.reason);
            return true;
        }
        return false;
    }

    // Null lets the server use its default completion
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    /**
     * issuedAt is epoch milliseconds from System.currentTimeMillis, which the join handler
     * compares against the current time.
     */
    private static class Warning {
        String reason;
        long issuedAt;

        Warning(String reason, long issuedAt) {
            this.reason = reason;
            this.issuedAt = issuedAt;
        }
    }

    /**
     * The fields match the order of each comma-separated line in reports.txt: reporter, reported,
     * reason.
     */
    private static class Report {
        String reporter;
        String reportedPlayer;
        String reason;
        Report(String reporter, String reportedPlayer, String reason) {
            this.reporter = reporter;
            this.reportedPlayer = reportedPlayer;
            this.reason = reason;
        }
    }

    /**
     * Shows a joining player each warning under their name that is still within 30 days, and
     * removes older ones from the list without telling the player.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();
        List<Warning> warnings = playerWarnings.get(playerName);
        if (warnings != null) {
            long currentTime = System.currentTimeMillis();
            // The loop runs from the end so that remove(i) only shifts entries already visited;
            // going forward would skip the entry after each removal. Warnings print newest first,
            // because approve appends them.
            for (int i = warnings.size() - 1; i >= 0; i--) {
                Warning warning = warnings.get(i);
                // Thirty days is 2,592,000,000 ms. A warning exactly that old is still shown, and
                // one issued 31 days ago is removed.
                if (currentTime - warning.issuedAt <= TimeUnit.DAYS.toMillis(30)) {
                    player.sendMessage(ChatColor.YELLOW + "You got warned for: " + warning.reason);
                    player.sendMessage(ChatColor.YELLOW + "This warning is going to disappear after 30 days.");
                } else {
                    warnings.remove(i);
                }
            }
            // Removing an emptied list keeps the map from holding names that have no warnings
            // left.
            if (warnings.isEmpty()) {
                playerWarnings.remove(playerName);
            }
        }
    }

    private void reportPlayer(String reporter, String reported, String reason) {
        // The report is added to the list before the file write, so it can still be listed if the
        // write fails.
        reports.add(new Report(reporter, reported, reason));
        // The true argument opens the file in append mode, so earlier lines are kept.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(reportFile, true))) {
            writer.write(reporter + "," + reported + "," + reason + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showReports(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "Reports:");
        for (int i = 0; i < reports.size(); i++) {
            Report report = reports.get(i);
            // The number printed is i + 1, which is the ID that /deletereport and /approve accept.
            sender.sendMessage(ChatColor.YELLOW + String.valueOf(i + 1) + ": " + report.reporter + " reported " + report.reportedPlayer + " for: " + report.reason);
        }
    }

    private void deleteReport(CommandSender sender, String reportId) {
        int id;
        try {
            id = Integer.parseInt(reportId);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid report ID.");
            return;
        }
        // With reports A, B and C, deleting ID 2 removes B, and C becomes ID 2. Only the in-memory
        // list changes.
        if (id >= 1 && id <= reports.size()) {
            reports.remove(id - 1);
            sender.sendMessage(ChatColor.GREEN + "Report deleted.");
        } else {
            sender.sendMessage(ChatColor.RED + "Report ID out of range.");
        }
    }

    private Report getReportById(int reportId) {
        // Any ID outside 1..size returns null, which /approve reports as not found; an empty list
        // makes every ID miss.
        if (reportId >= 1 && reportId <= reports.size()) {
            return reports.get(reportId - 1);
        }
        return null;
    }

    // Escapes backslashes and quotes so user text stays inside a JSON string
    private static String escapeJson(String text) {
        // Backslashes are replaced first, so the backslash added in front of each quote is not
        // doubled afterwards; the input say "hi" becomes say \"hi\".
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void sendToDiscord(String reporter, String reported, String reason) {
        // Discord shows the JSON "content" field as the message text, and each user value is
        // escaped before it is inserted.
        String json = String.format("{\"content\":\"%s reported %s for: %s\"}", escapeJson(reporter), escapeJson(reported), escapeJson(reason));
        try {
            URL url = new URL(discordWebhookUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // The connect and read timeouts are 5000 ms, that is 5 seconds each.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestMethod("POST");
            // setDoOutput must be true before getOutputStream can be called to write a request
            // body.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");

            // The body is written and its stream closed before getResponseCode sends the request.
            try (OutputStream os = con.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            // The timeouts end a request to an endpoint that does not answer. The status code is
            // read but not checked.
            con.getResponseCode(); // Trigger the request
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendToTelegram(String reporter, String reported, String reason) {
        String message = String.format("%s reported %s for: %s", reporter, reported, reason);
        // Only the message is URL-encoded, as the text query value; the base URL, token and chat
        // ID are inserted as written.
        String urlString = String.format("%s/bot%s/sendMessage?chat_id=%s&text=%s", telegramApiUrl, telegramBotToken, telegramChatId, URLEncoder.encode(message, StandardCharsets.UTF_8));
        try {
            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestMethod("GET");

            // A GET needs no body, so getResponseCode alone opens the connection and sends the
            // request.
            con.getResponseCode(); // Trigger the request
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
