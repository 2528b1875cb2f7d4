package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Stand-in for the part of Fabric Loader's class loading that the host needs: it loads the game, the
 * stand-ins and the mods in their own class loader, and gives each class that a mod's accessor
 * interface targets (an interface annotated {@code @Mixin} whose methods are {@code @Accessor} or
 * {@code @Invoker}) that interface, so casts to it hold. It applies no injectors and merges no mixin
 * classes: the mixins' hooks do not run in the host.
 */
final class AccessorLoader extends URLClassLoader {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";

    /** One accessor method: its interface, name, descriptor, what it reaches and whether it invokes. */
    private record Member(String owner, String name, String descriptor, String target, boolean invoker) {
    }

    /** Target class (internal name) to the accessor interfaces and members it gets. */
    private final Map<String, List<Member>> members = new HashMap<>();
    private final Map<String, List<String>> interfaces = new HashMap<>();

    AccessorLoader(URL[] urls) {
        super("standin-game", urls, ClassLoader.getPlatformClassLoader());
        try {
            index();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods' mixin configs", e);
        }
    }

    /** Reads every fabric.mod.json, its mixin configs, and the accessor interfaces they list. */
    private void index() throws IOException {
        Enumeration<URL> mods = getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod = read(mods.nextElement().openStream());
            if (!mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                String file = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                URL config = getResource(file);
                if (config == null) continue;
                JsonObject json = read(config.openStream());
                String pkg = json.get("package").getAsString();
                for (String list : new String[] {"mixins", "client"}) {
                    if (!json.has(list)) continue;
                    for (JsonElement name : json.getAsJsonArray(list)) {
                        indexMixin((pkg + "." + name.getAsString()).replace('.', '/'));
                    }
                }
            }
        }
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private void indexMixin(String internalName) throws IOException {
        URL url = getResource(internalName + ".class");
        if (url == null) return;
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        }
        ClassReader reader = new ClassReader(bytes);
        if ((reader.getAccess() & Opcodes.ACC_INTERFACE) == 0) return;
        List<String> targets = new ArrayList<>();
        List<Member> found = new ArrayList<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals(MIXIN)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String ignored, Object value) {
                                if (value instanceof Type type) targets.add(type.getInternalName());
                                else if (value instanceof String text) targets.add(text.replace('.', '/'));
                            }
                        };
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                if ((access & Opcodes.ACC_STATIC) != 0) return null;
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        boolean invoker = annotation.equals(INVOKER);
                        if (!invoker && !annotation.equals(ACCESSOR)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if (key.equals("value")) {
                                    found.add(new Member(internalName, name, descriptor, (String) value, invoker));
                                }
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        for (String target : targets) {
            interfaces.computeIfAbsent(target, k -> new ArrayList<>()).add(internalName);
            members.computeIfAbsent(target, k -> new ArrayList<>()).addAll(found);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notHere) {
                    loaded = super.loadClass(name, false);
                }
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String internal = name.replace('.', '/');
        List<String> extra = interfaces.get(internal);
        if (extra == null) return super.findClass(name);
        URL url = getResource(internal + ".class");
        if (url == null) throw new ClassNotFoundException(name);
        try (InputStream in = url.openStream()) {
            byte[] bytes = bind(in.readAllBytes(), extra, members.get(internal));
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** Adds the accessor interfaces to the class and implements each accessor on its field or method. */
    private static byte[] bind(byte[] bytes, List<String> extra, List<Member> accessors) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        Map<String, Boolean> staticFields = new HashMap<>();
        Map<String, Boolean> staticMethods = new HashMap<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public org.objectweb.asm.FieldVisitor visitField(int access, String name, String d, String s, Object v) {
                staticFields.put(name, (access & Opcodes.ACC_STATIC) != 0);
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String d, String s, String[] e) {
                staticMethods.put(name + d, (access & Opcodes.ACC_STATIC) != 0);
                return null;
            }
        }, ClassReader.SKIP_CODE);
        String owner = reader.getClassName();
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] ifaces) {
                List<String> all = new ArrayList<>(ifaces == null ? List.of() : List.of(ifaces));
                for (String iface : extra) if (!all.contains(iface)) all.add(iface);
                super.visit(version, access, name, signature, superName, all.toArray(String[]::new));
            }

            @Override
            public void visitEnd() {
                for (Member m : accessors) implement(m);
                super.visitEnd();
            }

            private void implement(Member m) {
                Type method = Type.getMethodType(m.descriptor());
                MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, m.name(), m.descriptor(), null, null);
                mv.visitCode();
                Type[] args = method.getArgumentTypes();
                if (m.invoker()) {
                    boolean isStatic = Boolean.TRUE.equals(staticMethods.get(m.target() + m.descriptor()));
                    if (!isStatic) mv.visitVarInsn(Opcodes.ALOAD, 0);
                    int slot = 1;
                    for (Type arg : args) {
                        mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                        slot += arg.getSize();
                    }
                    mv.visitMethodInsn(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL, owner, m.target(), m.descriptor(), false);
                    mv.visitInsn(method.getReturnType().getOpcode(Opcodes.IRETURN));
                } else if (args.length == 0) {
                    boolean isStatic = Boolean.TRUE.equals(staticFields.get(m.target()));
                    if (!isStatic) mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitFieldInsn(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, owner, m.target(),
                            method.getReturnType().getDescriptor());
                    mv.visitInsn(method.getReturnType().getOpcode(Opcodes.IRETURN));
                } else {
                    boolean isStatic = Boolean.TRUE.equals(staticFields.get(m.target()));
                    if (!isStatic) mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(args[0].getOpcode(Opcodes.ILOAD), 1);
                    mv.visitFieldInsn(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, owner, m.target(), args[0].getDescriptor());
                    mv.visitInsn(Opcodes.RETURN);
                }
                mv.visitMaxs(0, 0);
                mv.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
