/*
 * Checks the working directory for a legacy config.properties and a legacy lib directory. With the
 * user's consent, typed on standard input, it migrates them to osm2po.config and osm2po-plugins.
 * The config migration copies the file line by line, swaps the old package prefix for the new one
 * wherever it appears, and then deletes the original. All paths are relative, so the outcome
 * depends on the directory the tool is started from. Prompts and warnings go to standard error,
 * while the progress line and the final OK go to standard output.
 */
package de.cm.osm2po.tools;

import de.cm.osm2po.statics.VersionInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Scanner;

/**
 * Tool to handle changes in Version 3.1
 */
public class AutoUpgradeXXTo31 {

    /**
     * Both config paths resolve against the current working directory, and migration is offered
     * only while the old name exists.
     */
    private static final File OLD_CONFIG_FILE = new File("config.properties");
    private static final File NEW_CONFIG_FILE = new File("osm2po.config");

    private static final File OLD_PLUGINS_DIR = new File("lib");
    private static final File NEW_PLUGINS_DIR = new File("osm2po-plugins");

    /**
     * Treated as a plain substring, not a regex, so String.replace swaps it literally at every
     * occurrence in a line.
     */
    private static final String OLD_PACKAGE = "de.cm.osm.routing";
    private static final String NEW_PACKAGE = "de.cm.osm2po";

    /**
     * The config is checked before the plugins directory. A refusal or a failed rewrite or rename
     * exits with -1 before the next check, and OK is printed only when both pass.
     */
    public static void main(String[] args) {

        // Printed without a newline so that "OK" completes the same line when both checks pass.
        System.out.print("Checking Compatibility for " + VersionInfo.getName() + " " + VersionInfo.getVersion() + " ... ");
        if (!checkConfigFile()) {
            System.exit(-1);
        }
        if (!checkPluginsDir()) {
            System.exit(-1);
        }
        System.out.println("OK");
    }

    /**
     * Returns false only when lib exists, osm2po-plugins does not, and the user declines the
     * rename or it fails. If both exist, a warning is printed and the check still passes.
     */
    private static boolean checkPluginsDir() {
        if (OLD_PLUGINS_DIR.exists()) {
            System.err.println("\n");
            System.err.println("DEPRECATED DIRECTORY");
            System.err.println(OLD_PLUGINS_DIR.getAbsolutePath());
            if (NEW_PLUGINS_DIR.exists()) {
                System.err.println("Please remove this directory");
                System.err.println("or locate OSM2PO in another folder");
            } else {
                System.err.println("Since Version 3.1 Plugins must reside in");
                System.err.println(NEW_PLUGINS_DIR.getAbsolutePath());
                System.err.print("Do you want OSM2PO to RENAME this directory now ?");
                if (confirm()) {
                    if (!OLD_PLUGINS_DIR.renameTo(NEW_PLUGINS_DIR)) {
                        System.err.println("RENAMING FAILED, PLEASE RENAME IT MANUALLY");
                        return false;
                    }
                } else {
                    System.err.println("PLEASE RENAME IT MANUALLY");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false only when config.properties exists, osm2po.config does not, and the user
     * declines or the rewrite fails. When both files exist it only warns and passes.
     */
    private static boolean checkConfigFile() {
        if (OLD_CONFIG_FILE.exists()) {
            System.err.println("\n");
            System.err.println("DEPRECATED CONFIG FILE");
            System.err.println(OLD_CONFIG_FILE.getAbsolutePath());
            if (!NEW_CONFIG_FILE.exists()) {
                System.err.println("Since Version 3.1 the expected filename is");
                System.err.println(NEW_CONFIG_FILE.getAbsolutePath());
                System.err.println("In addition, some package declarations inside the config");
                System.err.println("must be renamed from 'de.cm.osm.routing' to 'de.cm.osm2po'");
                System.err.print("Do you want OSM2PO to MODIFY and RENAME this file now? ");
                if (confirm()) {
                    // The copy's result is returned as is, so an I/O failure stops main before the
                    // plugins directory is checked.
                    return moveOldToModifiedNewConfig();
                } else {
                    System.err.println("PLEASE RENAME AND MODIFY IT MANUALLY");
                    return false;
                }
            } else {
                System.err.println("Please remove the old " + OLD_CONFIG_FILE.getName());
            }
        }
        return true;
    }

    /**
     * Writes osm2po.config from config.properties with the old prefix replaced, e.g.
     * "de.cm.osm.routing.X" becomes "de.cm.osm2po.X". Any exception prints a stack trace and
     * returns false.
     */
    private static boolean moveOldToModifiedNewConfig() {
        try (BufferedReader reader = new BufferedReader(new FileReader(OLD_CONFIG_FILE));
             BufferedWriter writer = new BufferedWriter(new FileWriter(NEW_CONFIG_FILE))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.contains(OLD_PACKAGE)) {
                    line = line.replace(OLD_PACKAGE, NEW_PACKAGE);
                }
                // readLine strips the original terminators, so every line is rejoined with "\n"
                // whatever the platform.
                writer.write(line + "\n");
            }
            reader.close();
            writer.close();

            // Runs only after both streams are closed, so the new file is fully written before the
            // old one is removed.
            OLD_CONFIG_FILE.delete();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only an answer that trims and lowercases to "yes" counts, so " Yes " is accepted, while "y"
     * or an empty line is a refusal.
     */
    private static boolean confirm() {
        System.err.println(" [yes / no] ");
        return "yes".equals(new Scanner(System.in).nextLine().trim().toLowerCase());
    }

}
