package dev.amethyst.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The mixins json against the built mixin classes and the game classes they target: every built mixin
 * is listed once, and every target class, method (name and descriptor), invoked method and shadowed
 * or accessed member it names exists.
 */
class MixinJoinTest {
    private static final Set<String> INJECTORS = Set.of("Inject", "ModifyArg", "ModifyArgs", "ModifyVariable",
            "ModifyConstant", "Redirect", "ModifyReturnValue", "ModifyExpressionValue", "WrapWithCondition",
            "WrapOperation", "WrapMethod");

    @Test
    void everyBuiltMixinIsListedAndItsTargetsExist() throws Exception {
        JsonObject config;
        try (InputStream in = getClass().getResourceAsStream("/amethyst.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        List<String> listed = new ArrayList<>();
        for (JsonElement e : config.getAsJsonArray("client")) listed.add(e.getAsString());
        assertEquals(new TreeSet<>(listed).size(), listed.size(), "a mixin is listed twice");
        assertEquals(new TreeSet<>(builtMixins(pkg)), new TreeSet<>(listed), "built mixins vs the json's list");

        List<String> problems = new ArrayList<>();
        for (String name : listed) {
            ClassNode mixin = node((pkg + "." + name).replace('.', '/'));
            List<String> targets = targets(mixin);
            if (targets.isEmpty()) problems.add(name + ": no @Mixin target");
            for (String target : targets) {
                ClassNode owner = node(target);
                if (owner == null) {
                    problems.add(name + ": target class " + target + " missing");
                    continue;
                }
                for (MethodNode m : mixin.methods) checkMethod(name, m, owner, problems);
                for (FieldNode f : mixin.fields) {
                    if (has(f.invisibleAnnotations, "Shadow") && findField(owner, f.name) == null) {
                        problems.add(name + ": shadowed field " + f.name + " missing in " + target);
                    }
                }
            }
        }
        assertTrue(problems.isEmpty(), String.join("\n", problems));
    }

    private static void checkMethod(String mixin, MethodNode m, ClassNode owner, List<String> problems) throws IOException {
        for (AnnotationNode a : annotations(m)) {
            String simple = Type.getType(a.desc).getClassName().replaceAll(".*\\.", "");
            if (simple.equals("Accessor") || simple.equals("Invoker")) {
                String target = (String) value(a, "value");
                boolean found = simple.equals("Accessor") ? findField(owner, target) != null : findMethod(owner, target, null) != null;
                if (!found) problems.add(mixin + ": " + simple + " target " + target + " missing in " + owner.name);
            } else if (simple.equals("Shadow") && !m.name.startsWith("<") && findMethod(owner, m.name, m.desc) == null) {
                problems.add(mixin + ": shadowed method " + m.name + m.desc + " missing in " + owner.name);
            } else if (INJECTORS.contains(simple) && !Integer.valueOf(0).equals(value(a, "require"))) {
                for (Object selector : list(value(a, "method"))) {
                    String s = (String) selector;
                    if (s.contains("*")) continue;
                    int paren = s.indexOf('(');
                    String methodName = paren < 0 ? s : s.substring(0, paren);
                    if (findMethod(owner, methodName, paren < 0 ? null : s.substring(paren)) == null) {
                        problems.add(mixin + ": target method " + s + " missing in " + owner.name);
                    }
                }
                for (Object at : list(value(a, "at"))) checkAt(mixin, (AnnotationNode) at, problems);
            }
        }
    }

    /** An INVOKE/FIELD injection point names an owner and member that must exist. */
    private static void checkAt(String mixin, AnnotationNode at, List<String> problems) throws IOException {
        Object target = value(at, "target");
        if (!(target instanceof String t) || !t.startsWith("L") || !t.contains(";")) return;
        String ownerName = t.substring(1, t.indexOf(';'));
        String member = t.substring(t.indexOf(';') + 1);
        ClassNode owner = node(ownerName);
        if (owner == null) {
            if (!ownerName.startsWith("java/")) problems.add(mixin + ": @At owner " + ownerName + " missing");
            return;
        }
        int paren = member.indexOf('(');
        int colon = member.indexOf(':');
        boolean found = paren >= 0 ? findMethod(owner, member.substring(0, paren), member.substring(paren)) != null
                : findField(owner, colon < 0 ? member : member.substring(0, colon)) != null;
        if (!found) problems.add(mixin + ": @At target " + t + " missing");
    }

    private static List<String> targets(ClassNode mixin) {
        List<String> out = new ArrayList<>();
        for (AnnotationNode a : annotations(mixin.invisibleAnnotations, mixin.visibleAnnotations)) {
            if (!a.desc.endsWith("/Mixin;")) continue;
            for (Object v : list(value(a, "value"))) out.add(((Type) v).getInternalName());
            for (Object v : list(value(a, "targets"))) out.add(((String) v).replace('.', '/'));
        }
        return out;
    }

    private static List<String> builtMixins(String pkg) throws IOException, URISyntaxException {
        List<String> out = new ArrayList<>();
        // The package folder can stand in several class path roots (the tests share it).
        for (java.net.URL url : java.util.Collections.list(
                MixinJoinTest.class.getClassLoader().getResources(pkg.replace('.', '/')))) {
            Path root = Path.of(url.toURI());
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String rel = root.relativize(p).toString();
                    if (!rel.endsWith(".class") || rel.contains("$")) continue;
                    String name = rel.substring(0, rel.length() - 6).replace('/', '.');
                    ClassNode node = node((pkg + "." + name).replace('.', '/'));
                    if (!targets(node).isEmpty()) out.add(name);
                }
            }
        }
        return out;
    }

    private static ClassNode node(String internalName) throws IOException {
        try (InputStream in = MixinJoinTest.class.getResourceAsStream("/" + internalName + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    private static MethodNode findMethod(ClassNode owner, String name, String desc) throws IOException {
        for (ClassNode c = owner; c != null; c = c.superName == null ? null : node(c.superName)) {
            for (MethodNode m : c.methods) {
                if (m.name.equals(name) && (desc == null || m.desc.equals(desc))) return m;
            }
            for (String iface : c.interfaces) {
                ClassNode i = node(iface);
                if (i != null && findMethod(i, name, desc) != null) return findMethod(i, name, desc);
            }
        }
        return null;
    }

    private static FieldNode findField(ClassNode owner, String name) throws IOException {
        for (ClassNode c = owner; c != null; c = c.superName == null ? null : node(c.superName)) {
            for (FieldNode f : c.fields) if (f.name.equals(name)) return f;
        }
        return null;
    }

    @SafeVarargs
    private static List<AnnotationNode> annotations(List<AnnotationNode>... lists) {
        List<AnnotationNode> out = new ArrayList<>();
        for (List<AnnotationNode> l : lists) if (l != null) out.addAll(l);
        return out;
    }

    private static List<AnnotationNode> annotations(MethodNode m) {
        return annotations(m.invisibleAnnotations, m.visibleAnnotations);
    }

    private static boolean has(List<AnnotationNode> list, String simple) {
        return list != null && list.stream().anyMatch(a -> a.desc.endsWith("/" + simple + ";"));
    }

    private static Object value(AnnotationNode a, String key) {
        if (a.values == null) return null;
        for (int i = 0; i + 1 < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    private static List<?> list(Object v) {
        return v == null ? List.of() : v instanceof List<?> l ? l : List.of(v);
    }
}
