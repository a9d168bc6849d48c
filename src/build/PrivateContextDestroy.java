/*
 * Build step: android-all holds the platform's hidden APIs, among them a public
 * Context.destroy() that the public SDK does not have; GHomeWXEntryActivity, an Activity, has a
 * static destroy() of its own, which javac refuses beside it. This writes a copy of android-all's
 * Context.class with destroy() made private into the given directory, ahead of the jar on the
 * compile class path; the build deletes the copy after compiling.
 * Run: java -cp asm.jar PrivateContextDestroy.java ANDROID_ALL_JAR OUT_DIR
 */
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

public class PrivateContextDestroy {
    public static void main(String[] args) throws Exception {
        try (ZipFile jar = new ZipFile(args[0]); InputStream in = jar.getInputStream(jar.getEntry("android/content/Context.class"))) {
            ClassWriter writer = new ClassWriter(0);
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    if (name.equals("destroy") && descriptor.equals("()V")) {
                        access = (access & ~Opcodes.ACC_PUBLIC) | Opcodes.ACC_PRIVATE;
                    }
                    return super.visitMethod(access, name, descriptor, signature, exceptions);
                }
            }, 0);
            Path out = Path.of(args[1], "android", "content", "Context.class");
            Files.createDirectories(out.getParent());
            Files.write(out, writer.toByteArray());
        }
    }
}
