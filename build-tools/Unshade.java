// Rewrites a jar built for kotlin-compiler-embeddable (which relocates com.intellij to
// org.jetbrains.kotlin.com.intellij) so that it runs inside the plain kotlin-compiler used by
// kotlin-maven-plugin.  Usage: java -cp asm.jar:asm-commons.jar Unshade.java in.jar out.jar
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Unshade {
    /**
     * Both prefixes end in a slash, so only internal names inside the relocated package tree
     * match: org/jetbrains/kotlin/com/intellij/psi/PsiFile becomes com/intellij/psi/PsiFile, and
     * any other name passes through unchanged.
     */
    static final String FROM = "org/jetbrains/kotlin/com/intellij/", TO = "com/intellij/";

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                return name.startsWith(FROM) ? TO + name.substring(FROM.length()) : name;
            }
        };
        int changed = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry is copied whole; readAllBytes stops at the current entry's end.
                byte[] bytes = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(bytes);
                    // Flags 0: frames and max stack pass through from the reader, with only the
                    // names in them remapped.
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    byte[] rewritten = writer.toByteArray();
                    if (!java.util.Arrays.equals(rewritten, bytes)) changed++;
                    bytes = rewritten;
                }
                // A new entry carries only the name, so the input's timestamps and extra fields
                // are dropped and each entry is written with the stream's default compression.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
        System.out.println("Unshade: rewrote " + changed + " classes into " + args[1]);
    }
}
