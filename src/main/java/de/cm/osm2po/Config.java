/*
 * Builds the run settings for the converter from command-line arguments and a properties file,
 * then exposes them through getters. The constructor fixes the order: it creates a class loader
 * over plugin jars, sets defaults, and applies the arguments once so that a `config=` argument can
 * pick the file. It then loads that file and applies the arguments again so they win over file
 * values. Last, setMembers turns the merged properties into typed fields and creates the tag
 * resolver and topology writers through the plugin class loader.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.DefaultTagResolver;
import de.cm.osm2po.converter.TagResolver;
import de.cm.osm2po.converter.TopoWriter;
import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Relation;
import de.cm.osm2po.model.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class Config {

  private Properties props;
  private List<TopoWriter> topoWriters;
  private TagResolver tagResolver;
  private String tagResolverName;
  private List<File> files = new ArrayList<File>();
  private String prefix;
  private int phase;
  private int pid;
  private File dir;
  private File mergeDir;
  private String mergeCsv; // comma separated list of pids to be merged
  private BoundingBox crop;
  private int snapTileGridX;
  private int snapTileGridY;
  private double sortBuffer;
  private boolean directedGraph;
  private boolean ignoreOneWays;
  private int minNodeCount;
  private boolean showWarnings; // Log Warnings?
  private String command;
  private double cacheFactor; // Factor to adjust cache size
  private String remoteFile;
  /**
   * Loads plugin classes for the tag resolver and the writers. Its URLs are the jars found in
   * `osm2po-plugins`, and it delegates to its parent loader for everything else.
   */
  private ClassLoader classLoader;

  public Config(String[] arguments) {
    initExtLibClassLoader();
    initDefaults();
    // This first pass only makes argument values such as `config` visible before the file is read.
    overrideProperties(arguments);
    readConfigFile(props.getProperty("config"));
    // The second pass is needed because props.load overwrites keys from the first pass with file
    // values. Re-applying the arguments restores command-line precedence.
    overrideProperties(arguments);
    setMembers();
  }

  /**
   * The directory is resolved against the working directory. When it is missing or has no jars,
   * the URL array is empty and only the parent loader's classes can be found.
   */
  public void initExtLibClassLoader() {
    try {
      File plugins = new File("osm2po-plugins");
      Vector<URL> jars = new Vector<URL>();
      if (plugins.isDirectory()) {
        File[] files = plugins.listFiles();
        for (int i = 0; i < files.length; i++) {
          File file = files[i];
          if (file.isFile() && file.getName().endsWith(".jar")) {
            jars.add(new URL("file:" + file.getAbsolutePath()));
          }
        }
      }
      URL[] urls = new URL[jars.size()];
      for (int i = 0; i < jars.size(); i++) {
        urls[i] = jars.get(i);
      }
      classLoader = new URLClassLoader(urls);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Resets every field so the later steps only need to override what the properties actually set.
   * `dir` and `mergeDir` start as `osm`, matching the default prefix.
   */
  public void initDefaults() {
    files.clear();
    props = new Properties();
    topoWriters = new ArrayList<TopoWriter>();
    tagResolver = new DefaultTagResolver(); // default
    tagResolverName = "tagResolver";
    prefix = "osm";
    phase = 0;
    pid = 0;
    dir = new File(prefix);
    mergeDir = dir;
    mergeCsv = null;
    crop = null;
    snapTileGridX = 1;
    snapTileGridY = 1;
    cacheFactor = 1;
    sortBuffer = 0.1;
    directedGraph = false;
    ignoreOneWays = true;
    minNodeCount = 0;
    showWarnings = false;
    command = "convert";
    remoteFile = null;
  }

  /**
   * With a null path, it tries `osm2po.config` in the working directory, then the same name as a
   * classpath resource next to this class. Any failure, including a resource that cannot be found,
   * prints an error and is rethrown unchecked.
   */
  public void readConfigFile(String config) {
    try {
      InputStream in;
      if (config != null) {
        in = new FileInputStream(config);
      } else {
        String osm2poConfig = "osm2po.config";
        File configFile = new File(osm2poConfig);
        if (configFile.exists()) {
          in = new FileInputStream(configFile);
        } else {
          in = Config.class.getResourceAsStream(osm2poConfig);
        }
      }
      // Closes the chosen stream whether or not loading succeeds.
      try (InputStream is = in) {
        props.load(is);
      }
    } catch (Exception e) {
      System.out.println("ERROR reading properties");
      throw new RuntimeException(e);
    }
  }

  /**
   * Clears the file list first because the constructor calls this twice with the same arguments.
   */
  public void overrideProperties(String[] args) {
    files.clear();
    int pos = 0;
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      // An `=` at position 0 does not count, so `=x` is handled like a plain argument.
      if (arg.indexOf("=") > 0) {
        // split drops trailing empty parts, so `key=` gives one part and removes the key. For
        // `a=b=c`, only `b` is stored under `a`.
        String[] keyval = arg.split("=");
        if (keyval.length == 1) {
          props.remove(keyval[0]);
        } else {
          props.put(keyval[0], keyval[1]);
        }
      } else {
        File file = new File(arg);
        if (file.isFile()) {
          files.add(file);
        } else {
          // Any argument that is neither an existing file nor starts with `http` becomes a
          // numbered positional property. For example, `foo bar` gives `arg1=foo` and `arg2=bar`.
          if (arg.toLowerCase().startsWith("http")) {
            remoteFile = arg;
          } else {
            props.put("arg" + (++pos), arg);
          }
        }
      }
    }
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * Each property replaces the matching default only when present. Malformed numbers throw
   * NumberFormatException out of the constructor.
   */
  public void setMembers() {
    String file = props.getProperty("file");
    if (file != null) {
      // A `file` property replaces any files given as arguments.
      files.clear();
      files.add(new File(file));
    }

    // A URL given as a bare argument takes precedence over the `remoteFile` property.
    if (remoteFile == null) {
      remoteFile = props.getProperty("remoteFile");
    }

    String cmd = props.getProperty("cmd");
    if (cmd != null) {
      command = cmd;
    }

    String phase = props.getProperty("phase");
    if (phase != null) {
      this.phase = Integer.parseInt(phase);
    }

    String prefix = props.getProperty("prefix");
    if (prefix != null) {
      this.prefix = prefix;
    }

    // This runs after `prefix` is resolved, so a missing `dir` follows a changed prefix.
    // `mergeDir` in turn falls back to the resolved `dir` string.
    String dir = props.getProperty("dir");
    if (dir == null) {
      dir = this.prefix;
    }
    this.dir = new File(dir);

    String mergeDir = props.getProperty("mergeDir");
    if (mergeDir == null) {
      mergeDir = dir;
    }
    this.mergeDir = new File(mergeDir);

    String merge = props.getProperty("merge");
    if (merge != null) {
      this.mergeCsv =  merge;
    }

    String crop = props.getProperty("crop");
    if (crop != null) {
      this.crop = new BoundingBox(crop);
    }

    String pid = props.getProperty("pid");
    if (pid != null) {
      this.pid = Integer.parseInt(pid);
    }

    String min = props.getProperty("minNodeCount");
    if (min != null) {
      this.minNodeCount = Integer.parseInt(min);
    }


    // The `tileBuffer` property is stored as the sort buffer.
    String tileBuffer = props.getProperty("tileBuffer");
    if (tileBuffer != null) {
      this.sortBuffer = Double.parseDouble(tileBuffer);
    }

    String cacheFactor = props.getProperty("cacheFactor");
    if (cacheFactor != null) {
      this.cacheFactor = Double.parseDouble(cacheFactor);
    }

    String directed = props.getProperty("directed");
    if (directed != null) {
      this.directedGraph = Boolean.parseBoolean(directed);
    }

    String ignoreOneWays = props.getProperty("ignoreOneWays");
    if (ignoreOneWays != null) {
      this.ignoreOneWays = Boolean.parseBoolean(ignoreOneWays);
    }

    String showWarnings = props.getProperty("showWarnings");
    if (showWarnings != null) {
      this.showWarnings = Boolean.parseBoolean(showWarnings);
    }

    String propTagResolverName = props.getProperty("tagResolver.name");
    if (propTagResolverName != null) {
      tagResolverName = propTagResolverName.trim();
    }

    String propTagResolver = props.getProperty("tagResolver.class");
    if (propTagResolver != null) {
      try {
        // The class is loaded without being initialised and must have a public no-argument
        // constructor.
        Class<? extends TagResolver> clazz = (Class<? extends TagResolver>) Class.forName(propTagResolver, false, classLoader);
        final TagResolver resolver = clazz.newInstance();
        // onInit receives this Config while it is still being filled, so tile size and writers are
        // not yet set at this point. On any failure, the stack trace is printed and the default
        // resolver stays.
        resolver.onInit(this);
        this.tagResolver = resolver;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    String tileSize = props.getProperty("tileSize");
    if (tileSize != null) {
      // The format is rows by columns, Y first. For example, `3x2` gives snapTileGridY 3 and
      // snapTileGridX 2.
      String[] size = tileSize.split("x");
      this.snapTileGridY = Integer.parseInt(size[0]);
      this.snapTileGridX = Integer.parseInt(size[1]);
    }

    // Scans `writer.1.class` through `writer.99.class`. Gaps are allowed, writers are added in
    // ascending number, and a class that fails to load is skipped after printing its trace.
    for (int i = 1, m = 100; i < m; i++) {
      String writerprop = "writer." + i + ".class";
      String writerclass = props.getProperty(writerprop);
      if (writerclass != null) {
        try {
          Class<? extends TopoWriter> clazz = (Class<? extends TopoWriter>) Class.forName(writerclass, false, classLoader);
          TopoWriter writer = clazz.newInstance();
          topoWriters.add(writer);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns true as soon as any tag has key `type` and value `restriction`. A relation with no
   * tags returns false.
   */
  public boolean isRelevantRelation(Relation relation) {
    for (Tag tag : relation.getTags()) {
      if ("type".equals(tag.getK())) {
        if ("restriction".equals(tag.getV())) {
          return true;
        }
      }
    }
    return false;
  }

  public Properties getProps() {
    return props;
  }

  public List<TopoWriter> getWriters() {
    return topoWriters;
  }

  public List<File> getFiles() {
    return files;
  }

  public String getCommand() {
    return command;
  }

  public String getPrefix() {
    return prefix;
  }

  public int getPhase() {
    return phase;
  }

  public int getPid() {
    return pid;
  }

  public File getDir() {
    return dir;
  }

  public File getMergeDir() {
    return mergeDir;
  }

  public String getMergeCsv() {
    return mergeCsv;
  }
  
  public String getRemoteFile() {
    return remoteFile;
  }  

  /**
   * For example, `1,3` gives {1, 3}, and no merge setting gives an empty array. Entries with
   * spaces or non-digits throw NumberFormatException.
   */
  public int[] getMergeCsvIntArray() {
    if (null == mergeCsv) return new int[0];
    String[] spids = mergeCsv.split(",");
    int[] ipids = new int[spids.length];
    for (int i = 0; i < ipids.length; i++) {
      ipids[i] = Integer.parseInt(spids[i]);
    }
    return ipids;
  }

  public BoundingBox getCrop() {
    // Returns a clone instead of the stored field, or null when no crop was set.
    return crop == null ? null : crop.clone();
  }

  public int getSnapTileGridX() {
    return snapTileGridX;
  }

  public int getSnapTileGridY() {
    return snapTileGridY;
  }

  public double getSortBuffer() {
    return sortBuffer;
  }

  public double getCacheFactor() {
    return cacheFactor;
  }

  public boolean isDirectedGraph() {
    return directedGraph;
  }

  public boolean isIgnoreOneWays() {
    return ignoreOneWays;
  }

  public boolean isShowWarnings() {
    return showWarnings;
  }

  public int getMinNodeCount() {
    return minNodeCount;
  }

  public TagResolver getTagResolver() {
    return tagResolver;
  }

  public String getTagResolverName() {
    return tagResolverName;
  }
}
