import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build helper: puts the classes of each AAR that Maven copied under args[0] on the class paths.
 * AARs of compile/runtime scope go to args[1] (target/classes), those of test scope to args[2].
 * Files already there with the same bytes are left alone, so the compiler sees nothing new.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]);
        if (!Files.isDirectory(root)) return;
        try (DirectoryStream<Path> scopes = Files.newDirectoryStream(root)) {
            for (Path scope : scopes) {
                String name = scope.getFileName().toString();
                if (name.equals("provided") || name.equals("system")) continue;
                Path out = Paths.get(name.equals("test") ? args[2] : args[1]);
                try (DirectoryStream<Path> aars = Files.newDirectoryStream(scope, "*.aar")) {
                    for (Path aar : aars) unpack(aar, out);
                }
            }
        }
    }

    static void unpack(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry jar = zip.getEntry("classes.jar");
            if (jar == null) return;
            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                    byte[] bytes = in.readAllBytes();
                    Path target = out.resolve(e.getName()).normalize();
                    if (!target.startsWith(out)) continue;
                    if (Files.exists(target) && java.util.Arrays.equals(Files.readAllBytes(target), bytes)) continue;
                    Files.createDirectories(target.getParent());
                    Files.write(target, bytes);
                }
            }
        }
    }
}
