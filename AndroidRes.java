import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Resource prep for Debian's aapt (v1) + the API 29 framework-res.apk. Run with the JDK's source launcher:
 *   java AndroidRes.java aars-dir app-res-copy-dir R.java...
 * 1. every aar res dir under aars-dir is made digestible for aapt v1:
 *    - dirs qualified -v30 and above are dropped (they use framework resources unknown to API 29, e.g. system_neutral1_600);
 *    - <macro> (aapt2 only) is inlined into every @macro/ reference of that aar, then removed;
 *    - <id name=".."/> becomes <item type="id" name=".."/>;
 *    - <dimen>30%</dimen> becomes <item type="dimen"> (aapt v1: "Fraction types not allowed");
 *    - <dimen>4</dimen> becomes <item type="dimen" format="float"> (aapt v1: "Integer types not allowed");
 *    - <attr format=".." name="android:x"/> loses its format (aapt v1: "already defined");
 *    - "@id/x" becomes "@+id/x" in layouts etc. (aapt v1 rejects forward references);
 *    - android:lStar (API 31) becomes the private attr android_lStar, so R.styleable.*_android_lStar still exists.
 * 2. optional: app-res-copy-dir/values/public.xml pins every id of the given R.java files, so aapt assigns the same ids.
 *    aapt v1 aborts ("First type is not attr!") unless attr is type 0x01 in those ids; AAPT2-made ids (anim=0x7f01,
 *    attr=0x7f04) therefore can't be pinned.
 */
public class AndroidRes {
    /**
     * Matches a directory name whose last qualifier is -vN: "values-v31" gives 31, and
     * "values-night-v30" gives 30.
     */
    static final Pattern QUALIFIED_API = Pattern.compile(".*-v(\\d+)$");
    /**
     * The lazy body and DOTALL end each macro at its own </macro>, even across lines. The leading
     * whitespace is consumed, so removing a macro leaves no blank line.
     */
    static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);

    public static void main(String[] args) throws IOException {
        try (Stream<Path> aars = Files.list(Paths.get(args[0]))) {
            for (Path res : aars.map(a -> a.resolve("res")).filter(Files::isDirectory).collect(Collectors.toList())) {
                fixAarRes(res);
            }
        }
        // public.xml is written only when at least one R.java follows the two directories.
        if (args.length > 2) writePublicXml(Paths.get(args[1]), Arrays.asList(args).subList(2, args.length));
    }

    static void fixAarRes(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        List<Path> xmls = new ArrayList<>();
        for (Path dir : dirs) {
            Matcher api = QUALIFIED_API.matcher(dir.getFileName().toString());
            // The directory is deleted before its files are listed, so its XML is never rewritten.
            // -v29 and lower are kept.
            if (api.matches() && Integer.parseInt(api.group(1)) >= 30) { deleteTree(dir); continue; }
            try (Stream<Path> s = Files.list(dir)) { s.filter(f -> f.toString().endsWith(".xml")).forEach(xmls::add); }
        }
        // The first pass collects the macros of every values file of this aar. The second pass can
        // then expand a macro that another file defines.
        for (Path f : xmls) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            String x = Files.readString(f), y = x;
            Matcher m = MACRO.matcher(y);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            y = MACRO.matcher(y).replaceAll("");
            y = y.replaceAll("<id (name=\"[^\"]+\")\\s*/>", "<item type=\"id\" $1/>");
            y = y.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            // Only plain digits and dots match, e.g. "4" or "0.5"; "4dp" stays a dimen.
            y = y.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"float\">$2</item>");
            y = y.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
            y = y.replaceAll("<attr (format=\"[^\"]*\" )?name=\"android:lStar\"\\s*/>", "<attr format=\"float\" name=\"android_lStar\"/>");
            y = y.replace("<item name=\"android:lStar\">", "<item name=\"android_lStar\">");
            if (!y.equals(x)) Files.writeString(f, y);
        }
        for (Path f : xmls) {
            String x = Files.readString(f), y = x;
            if (!macros.isEmpty() && y.contains("@macro/")) {
                // Five passes resolve a chain of up to five macros. Deeper chains or cycles keep
                // their @macro/ text.
                for (int i = 0; i < 5 && y.contains("@macro/"); i++) {  // macros may point to macros
                    y = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(y)
                            .replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
                }
            }
            // Every android:lStar attribute is dropped from every file, including layouts and
            // color selectors.
            y = y.replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
            if (!f.getParent().getFileName().toString().startsWith("values")) {
                y = y.replace("\"@id/", "\"@+id/");  // aapt v1 wants @+id before any forward @id reference
            }
            if (!y.equals(x)) Files.writeString(f, y);
        }
    }

    static void writePublicXml(Path appRes, List<String> rJavas) throws IOException {
        // R field names use '_' where resource names have '.', map them back from the app's values files
        Map<String, String> realNames = new HashMap<>();
        try (Stream<Path> s = Files.walk(appRes)) {
            for (Path f : s.filter(p -> p.getParent() != null && p.getParent().getFileName() != null
                    && p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                // Only names containing a dot need mapping: field "Theme_App" maps back to
                // "Theme.App".
                Matcher m = Pattern.compile("name=\"([^\"]*\\.[^\"]*)\"").matcher(Files.readString(f));
                while (m.find()) realNames.put(m.group(1).replace('.', '_'), m.group(1));
            }
        }
        // [a-z]+ skips "class R" itself, so fields before the first nested class are ignored
        // because type is still null.
        Pattern clazz = Pattern.compile("class ([a-z]+)\\b");
        Pattern field = Pattern.compile("static (?:final )?int ([A-Za-z0-9_]+) *= *(0x[0-9a-fA-F]+|-?\\d+);");
        // Keeps the order of the R.java files and drops entries repeated across them.
        Set<String> seen = new LinkedHashSet<>();
        for (String r : rJavas) {
            String type = null;
            for (String line : Files.readAllLines(Paths.get(r))) {
                Matcher c = clazz.matcher(line);
                if (c.find()) type = c.group(1);
                Matcher f = field.matcher(line);
                // styleable fields are indices into attr arrays, not resource ids, so they aren't
                // pinned.
                if (type == null || type.equals("styleable") || !f.find()) continue;
                // Masks to 32 bits, so a decimal -1 becomes 0xffffffff, while 0x7f010000 is kept
                // as is.
                long id = Long.decode(f.group(2)) & 0xffffffffL;
                String name = realNames.getOrDefault(f.group(1), f.group(1));
                if (type.equals("id")) seen.add(String.format("  <item type=\"id\" name=\"%s\"/>", name)); // @+id alone is "not defined"
                seen.add(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>", type, name, id));
            }
        }
        Path out = appRes.resolve("values/public.xml");
        Files.createDirectories(out.getParent());
        // Any existing public.xml is overwritten.
        Files.writeString(out, "<resources>\n" + String.join("\n", seen) + "\n</resources>\n");
    }

    static void deleteTree(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parent, so each directory is empty when it
            // is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
