// Build step run by exec-maven-plugin: copies the classes of each AAR named in a class-path file
// into a classes folder and, when asked, runs Debian's aapt over the app's resources and the
// AARs' res folders to write R and the resources apk.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class Prepare {
    // args: <aar class-path file> <classes dir> [aapt <generated dir> <apk> <extra packages>]
    public static void main(String[] args) throws Exception {
        String list = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8").trim();
        Path classes = Paths.get(args[1]);
        List<String> res = new ArrayList<>();
        for (String aar : list.split(File.pathSeparator)) {
            if (!aar.endsWith(".aar")) continue;
            Path p = Paths.get(aar);
            // repository-layout folder: group's last part/artifact/version
            Path dir = Paths.get("target", "aar", p.getParent().getParent().getParent().getFileName().toString(),
                    p.getParent().getParent().getFileName().toString(), p.getParent().getFileName().toString());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.getName().equals("classes.jar")) {
                        unzip(new ZipInputStream(zip.getInputStream(e)), classes);
                    } else if (e.getName().startsWith("res/") && !e.isDirectory()) {
                        copy(zip.getInputStream(e), dir.resolve(e.getName()));
                    }
                }
            }
            if (Files.isDirectory(dir.resolve("res"))) res.add(dir.resolve("res").toString());
        }
        if (args.length < 3 || !args[2].equals("aapt")) return;
        Files.createDirectories(Paths.get(args[3]));
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", args[3], "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res"));
        for (String r : res) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        cmd.addAll(Arrays.asList("--extra-packages", args[5], "-F", args[4]));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    static void unzip(ZipInputStream in, Path to) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (!e.isDirectory() && e.getName().endsWith(".class")) copy(in, to.resolve(e.getName()));
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
