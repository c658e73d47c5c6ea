// Build step run by Maven (exec-maven-plugin) with the JDK alone: `java tools/AaptStep.java <basedir>`.
// 1. Unpacks the classes of every AAR in target/aars into target/classes, where javac and surefire see them.
// 2. Copies each AAR's resources, rewritten where Debian's aapt (v1, API 29 framework) can't read them.
// 3. Gives aapt a public.xml made from the committed R.java, so that R.java keeps its numbers.
// 4. Links the resources into target/denteeth2.ap_, generates the libraries' R classes, and writes
//    com/android/tools/test_config.properties for Robolectric.

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Everything here is static and driven from main; the aar-res, app-res and generated-sources/aapt
 * folders are deleted and rebuilt on each run, while target/classes is only added to.
 */
public class AaptStep {
    static final String APP_PACKAGE = "com.example.denteeth2";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches an API-level qualifier at the very end of a folder name, capturing its number, such
     * as the 31 in values-v31.
     */
    static final Pattern NEW_API_QUALIFIER = Pattern.compile("-v(\\d+)$");

    /**
     * Takes the project base directory as its only argument, or the working directory when none is
     * given; target/aars must exist, because Files.list throws on a missing folder.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path aarRes = target.resolve("aar-res");
        // Cleared first so that resources of an AAR no longer in target/aars are not linked again.
        deleteTree(aarRes);

        // Library package names from the AAR manifests, in first-seen order and without
        // duplicates; they become aapt's --extra-packages, so an R class is generated for each.
        Set<String> packages = new LinkedHashSet<>();
        List<Path> resDirs = new ArrayList<>();
        try (Stream<Path> aars = Files.list(target.resolve("aars"))) {
            // Sorted, so the AARs, and with them the -S order and which class file wins on
            // overwrite, are the same on every run.
            for (Path aar : aars.sorted().toList()) {
                // The AAR file name without .aar names its folder under aar-res; for example,
                // foo-1.0.aar gives aar-res/foo-1.0.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    Path res = aarRes.resolve(name);
                    boolean hasRes = false;
                    for (ZipEntry e : zip.stream().toList()) {
                        String n = e.getName();
                        if (n.equals("AndroidManifest.xml")) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                            // Only the first package attribute in the manifest counts, and the
                            // app's own package is not added.
                            if (m.find() && !m.group(1).equals(APP_PACKAGE)) packages.add(m.group(1));
                        } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unpackClasses(zip.getInputStream(e), classes);
                        } else if (n.startsWith("res/") && !e.isDirectory() && keepFolder(n.split("/")[1])) {
                            // Keeps the res/ prefix of the entry, so the resource root handed to
                            // aapt is aar-res/<name>/res.
                            Path out = res.resolve(n);
                            Files.createDirectories(out.getParent());
                            if (n.endsWith(".xml")) {
                                // XML goes through rewrite before it is written; other files, such
                                // as images, are copied byte for byte.
                                Files.writeString(out, rewrite(n, read(zip, e)));
                            } else {
                                try (InputStream in = zip.getInputStream(e)) {
                                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                                }
                            }
                            hasRes = true;
                        }
                    }
                    // An AAR with no kept resources adds no -S folder.
                    if (hasRes) resDirs.add(res.resolve("res"));
                }
            }
        }
        // Runs once all AARs are copied, because a macro defined in one library's files may be
        // used in another's.
        inlineMacros(resDirs);

        Path appRes = target.resolve("app-res");
        deleteTree(appRes);
        // The app's resources are copied rather than used in place, so the generated public.xml is
        // written beside them and not into src/main/res.
        copyTree(base.resolve("src/main/res"), appRes);
        Files.createDirectories(appRes.resolve("values"));
        // Pins each app resource to its number in the committed R.java, so aapt's numbering
        // matches the code compiled against that file.
        Files.writeString(appRes.resolve("values/public.xml"),
                publicXml(base.resolve("src/main/java/com/example/denteeth2/R.java"), appRes));

        Path gen = target.resolve("generated-sources/aapt");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = target.resolve("denteeth2.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path assets = base.resolve("src/main/assets");
        // -m with -J writes R.java sources, --auto-add-overlay lets library folders add resources
        // the app lacks, and --non-constant-id makes the generated ids non-final.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "--extra-packages", String.join(":", packages),
                "-M", manifest.toString(), "-S", appRes.toString()));
        // The app's folder comes before every library folder, and aapt gives earlier -S folders
        // priority when the same resource appears twice.
        for (Path r : resDirs) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // -I links against the framework resources at FRAMEWORK, -F names the resource package to
        // write, and -J the folder for R sources.
        cmd.addAll(List.of("-I", FRAMEWORK, "-F", apk.toString(), "-J", gen.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to this process's console; a non-zero exit stops the
        // build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The committed R.java is the app's R.
        Files.deleteIfExists(gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));

        // Written under test-classes, so the file is on the test classpath at
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // One key=value per line; the assets line is left out when src/main/assets is absent, just
        // as the -A option was.
        String props = "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + manifest + "\n"
                + (Files.isDirectory(assets) ? "android_merged_assets=" + assets + "\n" : "")
                + "android_custom_package=" + APP_PACKAGE + "\n";
        Files.writeString(config, props);
    }

    /** Folders qualified -v30 and above hold resources that aapt's API 29 framework can't link. */
    static boolean keepFolder(String folder) {
        Matcher m = NEW_API_QUALIFIER.matcher(folder);
        // Folders without a trailing -vN are kept, and so are those below 30: values-v29 stays,
        // while values-v30 and values-v31 are dropped.
        return !m.find() || Integer.parseInt(m.group(1)) < 30;
    }

    /**
     * Plain regex rewrites on the XML text, applied in this order to each kept AAR XML file.
     */
    static String rewrite(String name, String xml) {
        // An <id name="x"/> element becomes the equivalent <item type="id" name="x"/> form.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Removes every android:lStar use, and the next line turns its declaration into a local
        // float attribute named android_lStar, so nothing refers to the framework attribute.
        xml = xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        // This line and the next handle both attribute orders: a redeclared android: attribute
        // loses its format, so <attr format="color" name="android:textColor"/> becomes <attr
        // name="android:textColor"/>.
        xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
        xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>");
        // A dimen whose value ends in %, such as 50%, becomes an item with fraction format.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
        // In layouts, every @id/ reference becomes @+id/, so aapt creates the id even when no
        // other file declares it.
        if (name.startsWith("res/layout")) xml = xml.replace("\"@id/", "\"@+id/");
        return dropRepeatedStyleableAttrs(xml);
    }

    /**
     * Within each declare-styleable, keeps the first attr of each name and drops later repeats;
     * text outside styleables is copied through unchanged.
     */
    static String dropRepeatedStyleableAttrs(String xml) {
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new LinkedHashSet<>();
            // Matches an attr together with its leading whitespace, either self-closed or with a
            // body up to </attr>, so a dropped repeat leaves no blank line.
            Matcher a = Pattern.compile("(?s)\\s*<attr name=\"([^\"]+)\"(?:[^>]*/>|[^>]*>.*?</attr>)").matcher(m.group());
            StringBuilder s = new StringBuilder();
            while (a.find()) a.appendReplacement(s, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
            a.appendTail(s);
            // quoteReplacement stops any $ or backslash in the XML from being read as a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(s.toString()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Drops {@code <macro>} elements and puts their values where {@code @macro/} names them. */
    static void inlineMacros(List<Path> resDirs) throws IOException {
        Map<String, String> macros = new LinkedHashMap<>();
        // A macro's value is plain text up to the next <; a macro with child elements does not
        // match and stays as it is.
        Pattern def = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> files = new ArrayList<>();
        for (Path dir : resDirs) {
            try (Stream<Path> s = Files.walk(dir)) {
                files.addAll(s.filter(f -> f.toString().endsWith(".xml")).toList());
            }
        }
        // All definitions are gathered before any file changes, so a use may come before its
        // definition in walk order; when a name is defined twice, the last file walked wins.
        for (Path f : files) {
            Matcher m = def.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        for (Path f : files) {
            String xml = Files.readString(f);
            String out = def.matcher(xml).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet()) {
                // A use is replaced either as element text ending at < or as a whole quoted
                // attribute value; with macro m set to 4dp, >@macro/m< becomes >4dp<.
                out = out.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                        .replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
            }
            // A file is written back only when something in it changed.
            if (!out.equals(xml)) Files.writeString(f, out);
        }
    }

    /** One {@code <public>} line for each resource that src/main/res defines and R.java numbers. */
    static String publicXml(Path rJava, Path res) throws IOException {
        // Maps type/name from R.java to its id as eight hex digits; for example, a field value of
        // 2131034112 gives 0x7f050000.
        Map<String, String> ids = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("static int (\\w+) = (\\d+);").matcher(line);
            // Each field line is filed under the last inner class line seen, whose name is the
            // resource type.
            if (c.find()) type = c.group(1);
            else if (f.find()) ids.put(type + "/" + f.group(1), String.format("0x%08x", Long.parseLong(f.group(2))));
        }
        Set<String> defined = new LinkedHashSet<>();
        // Captures either a named values element or an item with name then type, or type then
        // name; each alternative fills different groups, and the branches below check which one
        // matched.
        Pattern value = Pattern.compile("<(color|dimen|string|style|integer|bool|drawable|array|string-array|"
                + "integer-array|plurals)\\s+name=\"([^\"]+)\"|<item\\s+(?:name=\"([^\"]+)\"\\s+type=\"(\\w+)\""
                + "|type=\"(\\w+)\"\\s+name=\"([^\"]+)\")");
        Pattern newId = Pattern.compile("@\\+id/([\\w.]+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).sorted(Comparator.naturalOrder()).toList()) {
                // The folder name before any qualifier gives the type, so drawable-hdpi gives
                // drawable and values-v21 gives values.
                String folder = f.getParent().getFileName().toString().split("-")[0];
                // Non-XML files, such as images, still define a resource by their name but are not
                // searched for ids.
                String text = f.toString().endsWith(".xml") ? Files.readString(f) : "";
                if (folder.equals("values")) {
                    Matcher m = value.matcher(text);
                    while (m.find()) {
                        if (m.group(1) != null) {
                            // string-array and integer-array are both counted as type array, like
                            // array itself.
                            String t = m.group(1).endsWith("array") ? "array" : m.group(1);
                            defined.add(t + "/" + m.group(2));
                        } else if (m.group(3) != null) {
                            defined.add(m.group(4) + "/" + m.group(3));
                        } else {
                            defined.add(m.group(5) + "/" + m.group(6));
                        }
                    }
                } else {
                    // Files outside values are named by their file name without its extension, and
                    // a .9.png loses both suffixes, so bg.9.png in drawable gives drawable/bg.
                    defined.add(folder + "/" + f.getFileName().toString().replaceAll("(\\.9)?\\.\\w+$", ""));
                }
                // Any @+id/ in any XML file, in values or elsewhere, counts as defining that id.
                Matcher m = newId.matcher(text);
                while (m.find()) defined.add("id/" + m.group(1));
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String d : defined) {
            String t = d.substring(0, d.indexOf('/'));
            String n = d.substring(d.indexOf('/') + 1);
            // R.java fields write dots in resource names as underscores, so the lookup swaps them;
            // a name with no R.java number gets no lines.
            String id = ids.get(t + "/" + n.replace('.', '_'));
            if (id != null && t.equals("id")) {
                // aapt v1 declares layouts' @+id names too late for public.xml: declare them here.
                xml.append("    <item type=\"id\" name=\"").append(n).append("\"/>\n");
            }
            if (id != null) {
                xml.append("    <public type=\"").append(t).append("\" name=\"").append(n)
                        .append("\" id=\"").append(id).append("\"/>\n");
            }
        }
        return xml.append("</resources>\n").toString();
    }

    /**
     * Copies every jar entry except directories and META-INF into the classes folder, reading the
     * jar straight from the AAR with no temporary file.
     */
    static void unpackClasses(InputStream jar, Path classes) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Files.copy reads only the current entry, up to its end, before the loop moves to the
            // next one.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Decodes the whole entry as UTF-8.
     */
    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        // Does nothing when the source folder is missing, in which case app-res ends up holding
        // only the generated values/public.xml.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.toList()) {
                // Walk order lists a directory before its contents, so each parent exists before a
                // file is copied into it.
                Path out = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(out);
                else Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path's contents before the path itself, so every directory
            // is empty by the time it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
