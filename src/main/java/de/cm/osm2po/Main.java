/*
 * Entry point that prints the licence header and requires a one-time `yes` confirmation,
 * remembered by a marker file. It then runs the version upgrade tool on the raw arguments, builds
 * a Config and starts the action named by its command. The four commands recognised are convert,
 * serve, build and buildzo. Any other command ends the run without doing anything.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.Converter;
import de.cm.osm2po.natives.NativeBuilder;
import de.cm.osm2po.natives.NativeZoBuilder;
import de.cm.osm2po.sp.Osm2poService;
import de.cm.osm2po.statics.VersionInfo;
import de.cm.osm2po.tools.AutoUpgradeXXTo31;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class Main {

  /**
   * The marker lives in the working directory, and its name includes the version, so each new
   * version asks for confirmation again.
   */
  private static File LICENCE_FILE = new File(".osm2po." + VersionInfo.getVersion() + ".licence.confirmed");

  public static void main(String[] args) throws Exception {
    // Only the free licence build can run; any other licence value stops startup with an
    // exception.
    if ("free".equals(VersionInfo.getLicence())) {
      writeLicenceHeaderFree(System.out);
      if (!isConfirmed()) {
        System.out.println("Enter 'yes' to accept the licence above");
        Scanner scanner = new Scanner(System.in);
        String confirmation = scanner.nextLine();
        // Only the exact text `yes` is accepted. Anything else exits with status 0 and writes no
        // marker.
        if ("yes".equals(confirmation)) {
          setConfirmed();
        } else {
          System.exit(0);
        }
      }
    } else {
      throw new RuntimeException("Unknown Licence Build");
    }
    // Runs before Config is built, so it works on the original arguments.
    AutoUpgradeXXTo31.main(args);
    System.out.println("----------------------------------------------------------------------\n");
    Config config = new Config(args);
    // `convert` is also the default command when no `cmd` property is set.
    if ("convert".equals(config.getCommand())) {
      Converter.convert(config);
    } else {
      if ("serve".equals(config.getCommand())) {
        new Osm2poService().startService(config);
      } else {
        if ("build".equals(config.getCommand())) {
          NativeBuilder.build(config);
        } else {
          if ("buildzo".equals(config.getCommand())) {
        	NativeZoBuilder.build(config);
          } 
        }
      }
    }
  }

  private static boolean isConfirmed() {
    return LICENCE_FILE.exists();
  }

  /**
   * Stores the header text in the marker file. Errors are swallowed, so a failed write just means
   * the question is asked again on the next start.
   */
  private static void setConfirmed() {
    try {
      OutputStream out = new FileOutputStream(LICENCE_FILE);
      writeLicenceHeaderFree(out);
      out.close();
    } catch (Exception ignoreThis) {}
  }

  /**
   * Used both for the console and for the marker file. The text is encoded with the platform
   * default charset.
   */
  private static void writeLicenceHeaderFree(OutputStream f) throws Exception {
    String nome = VersionInfo.getName().toUpperCase();
    String vers = VersionInfo.getVersion();
    f.write((
"\n" +
"----------------------------------------------------------------------\n" +
"Now running      : " + nome + "\n" +
"Version          : " + vers    + "\n" +
"                   OpenStreetMap-XML TO Topology Converter.\n" +
"                   with integrated ROUTING-Engine.\n" +
"Author(c) 2010   : Jane Example - Sampletown\n" +
"EMail            : info@converter.example\n" +
"Software Licence : This software is FREEWARE\n" +
"                   You are free to make copies, give exact copies\n" +
"                   of the original to anyone, distribute it in its\n" +
"                   unmodified form via electronic means.\n" +
"                   You may not reverse engineer, de-compile or\n" +
"                   disassemble it, rent, lease, lend or sell it.\n" +
"                   This software is provided 'AS IS', without\n" +
"                   warranty of any kind, so use it at your own risk.\n" +
"Data Licence     : Resulting data remains under\n" +
"                   OpenStreetMap's CC-BY-SA Licence.\n" +
"Attribution      : If you publish data produced by this software you'll\n" +
"                   have to attribute the origin, " + nome + " and its author.\n" +
"----------------------------------------------------------------------\n"
    ).getBytes());
  }
}
