/*
 * Stand-in for the monitoring agent (the host) that loads this library; it is not the host. It
 * reads the mixins of the build output named by its argument, weaves them into library classes as
 * they load, and registers the recording host objects of Host with Management.
 */
package stubs.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.IMixinExcludeChecker;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.annotations.MixinPriority;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Agent implements ClassFileTransformer {
    private final List<Mixin> mixins;
    private final Map<String, String[]> headers = new ConcurrentHashMap<>();

    Agent(List<Mixin> mixins) {
        this.mixins = mixins;
    }

    public static void premain(String buildOutput, Instrumentation instrumentation) throws IOException {
        List<Mixin> mixins = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Paths.get(buildOutput))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, 0);
                if (annotation(node.visibleAnnotations, ClassMatcher.class) != null) {
                    mixins.add(new Mixin(node));
                }
            }
        }
        mixins.sort((a, b) -> Integer.compare(b.priority, a.priority));
        Host.register();
        instrumentation.addTransformer(new Agent(mixins));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null) {
            return null;
        }
        try {
            ClassReader reader = new ClassReader(bytes);
            if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                return null;
            }
            headers.putIfAbsent(className, header(reader));
            ClassNode node = null;
            for (Mixin mixin : mixins) {
                if (!"false".equals(System.getProperty(mixin.systemKey)) && matches(mixin, className, loader)) {
                    if (node == null) {
                        node = new ClassNode();
                        reader.accept(node, 0);
                    }
                    weave(node, mixin, !superMatches(mixin, node.superName, loader));
                }
            }
            if (node == null) {
                return null;
            }
            ClassWriter writer = new ClassWriter(0);
            node.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            System.err.println("stand-in agent: cannot weave " + className + ": " + t);
            return null;
        }
    }

    private boolean matches(Mixin mixin, String name, ClassLoader loader) {
        if (!mixin.packageRestraint.isEmpty() && mixin.packageRestraint.stream().noneMatch(name::startsWith)) {
            return false;
        }
        if (!mixin.value.contains(name) && !implementsAny(name, mixin.implementz, loader)) {
            return false;
        }
        IMixinExcludeChecker checker = mixin.checker();
        return checker == null || !checker.isExcluded(name);
    }

    private boolean superMatches(Mixin mixin, String name, ClassLoader loader) {
        for (String s = name; s != null; s = header(s, loader)[0]) {
            if (matches(mixin, s, loader)) {
                return true;
            }
        }
        return false;
    }

    private boolean implementsAny(String name, List<String> interfaces, ClassLoader loader) {
        if (interfaces.isEmpty()) {
            return false;
        }
        Set<String> seen = new HashSet<>();
        Deque<String> todo = new ArrayDeque<>(Collections.singleton(name));
        while (!todo.isEmpty()) {
            String[] header = header(todo.pop(), loader);
            for (String s : header) {
                if (s != null && seen.add(s)) {
                    if (interfaces.contains(s)) {
                        return true;
                    }
                    todo.push(s);
                }
            }
        }
        return false;
    }

    /** The superclass (null for none) followed by the interfaces, read from the loader's resources. */
    private String[] header(String name, ClassLoader loader) {
        return headers.computeIfAbsent(name, n -> {
            try (InputStream in = resource(n + ".class", loader)) {
                return in == null ? new String[1] : header(new ClassReader(in));
            } catch (IOException e) {
                return new String[1];
            }
        });
    }

    private static InputStream resource(String path, ClassLoader loader) {
        InputStream in = loader == null ? null : loader.getResourceAsStream(path);
        return in != null ? in : ClassLoader.getSystemResourceAsStream(path);
    }

    private static String[] header(ClassReader reader) {
        List<String> names = new ArrayList<>(Collections.singletonList(reader.getSuperName()));
        names.addAll(Arrays.asList(reader.getInterfaces()));
        return names.toArray(new String[0]);
    }

    static void weave(ClassNode node, Mixin mixin, boolean addFields) {
        String itf = mixin.interfaceType != null ? mixin.interfaceType
                : (mixin.node.access & Opcodes.ACC_INTERFACE) != 0 ? mixin.node.name : null;
        if (itf != null && !node.interfaces.contains(itf)) {
            node.interfaces.add(itf);
        }
        SimpleRemapper own = new SimpleRemapper(mixin.node.name, node.name);
        if (addFields) {
            for (FieldNode field : mixin.node.fields) {
                String desc = own.mapDesc(field.desc);
                if (annotation(field.visibleAnnotations, FieldMixin.class) != null && field(node, field.name) == null) {
                    int access = field.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED | Opcodes.ACC_FINAL) | Opcodes.ACC_PUBLIC;
                    node.fields.add(new FieldNode(access, field.name, desc, own.mapSignature(field.signature, true), null));
                }
            }
        }
        List<MethodNode> copies = new ArrayList<>();
        Set<String> renamed = new HashSet<>();
        for (MethodNode method : mixin.node.methods) {
            AnnotationNode mixinMethod = annotation(method.visibleAnnotations, MixinMethod.class);
            AnnotationNode replacer = annotation(method.visibleAnnotations, MethodReplacer.class);
            AnnotationNode getter = annotation(method.visibleAnnotations, FieldGetter.class);
            SimpleRemapper remapper = remapper(mixin.node.name, node.name, mixinMethod != null ? mixinMethod : replacer);
            String desc = remapper.mapMethodDesc(method.desc);
            if (method(node, method.name, desc) != null && replacer == null) {
                continue;
            }
            if (mixinMethod != null) {
                copies.add(copy(node, method, method.access, remapper));
            } else if (replacer != null) {
                MethodNode original = method(node, method.name, desc);
                if (original == null || (original.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                        || method(node, "$fr$" + method.name, desc) != null) {
                    continue;
                }
                original.name = "$fr$" + method.name;
                renamed.add(original.name + desc);
                copies.add(copy(node, method, original.access, remapper));
            } else if (getter != null && (method.access & Opcodes.ACC_ABSTRACT) != 0) {
                node.methods.add(getter(node, method, desc, getter));
            }
        }
        for (MethodNode copy : copies) {
            for (AbstractInsnNode insn : copy.instructions.toArray()) {
                if (insn instanceof FrameNode && (node.version & 0xFFFF) < Opcodes.V1_6) {
                    copy.instructions.remove(insn);
                } else if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(node.name)) {
                    dispatch((MethodInsnNode) insn, node, renamed);
                }
            }
        }
    }

    /**
     * A renamed original is called directly, so a subclass's override cannot loop back into it;
     * other calls on the class take the dispatch that the class's own method allows.
     */
    private static void dispatch(MethodInsnNode call, ClassNode node, Set<String> renamed) {
        if (call.name.equals("<init>")) {
            return;
        }
        MethodNode target = method(node, call.name, call.desc);
        boolean direct = renamed.contains(call.name + call.desc)
                || target != null && (target.access & Opcodes.ACC_PRIVATE) != 0;
        if (call.getOpcode() != Opcodes.INVOKESTATIC) {
            call.setOpcode(direct ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL);
        }
    }

    private static MethodNode copy(ClassNode node, MethodNode method, int access, SimpleRemapper remapper) {
        String[] exceptions = method.exceptions == null ? null : method.exceptions.stream().map(remapper::mapType).toArray(String[]::new);
        MethodNode copy = new MethodNode(Opcodes.ASM9, access & ~Opcodes.ACC_ABSTRACT, method.name, remapper.mapMethodDesc(method.desc),
                remapper.mapSignature(method.signature, false), exceptions);
        method.accept(new MethodRemapper(copy, remapper));
        copy.visibleAnnotations = null;
        node.methods.add(copy);
        return copy;
    }

    private static MethodNode getter(ClassNode node, MethodNode method, String desc, AnnotationNode getter) {
        String fieldType = value(getter, "fieldType");
        Type returned = Type.getReturnType(desc);
        MethodNode body = new MethodNode(method.access & ~Opcodes.ACC_ABSTRACT, method.name, desc, null, null);
        body.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        body.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, value(getter, "value"),
                fieldType == null || fieldType.isEmpty() ? returned.getDescriptor() : "L" + fieldType + ";"));
        body.instructions.add(new InsnNode(returned.getOpcode(Opcodes.IRETURN)));
        body.maxStack = Math.max(1, returned.getSize());
        body.maxLocals = 1;
        return body;
    }

    private static SimpleRemapper remapper(String mixin, String target, AnnotationNode annotation) {
        Map<String, String> names = new HashMap<>();
        names.put(mixin, target);
        List<AnnotationNode> mappings = annotation == null ? null : value(annotation, "mappings");
        if (mappings != null) {
            for (AnnotationNode mapping : mappings) {
                names.put(value(mapping, "oldName"), value(mapping, "newName"));
            }
        }
        return new SimpleRemapper(names);
    }

    private static MethodNode method(ClassNode node, String name, String desc) {
        return node.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(desc)).findFirst().orElse(null);
    }

    private static FieldNode field(ClassNode node, String name) {
        return node.fields.stream().filter(f -> f.name.equals(name)).findFirst().orElse(null);
    }

    static AnnotationNode annotation(List<AnnotationNode> annotations, Class<?> type) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(Type.getDescriptor(type))) {
                    return annotation;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T value(AnnotationNode annotation, String name) {
        if (annotation != null && annotation.values != null) {
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals(name)) {
                    return (T) annotation.values.get(i + 1);
                }
            }
        }
        return null;
    }

    /** One class carrying @ClassMatcher, as read from the build output. */
    static final class Mixin {
        final ClassNode node;
        final List<String> value;
        final List<String> implementz;
        final List<String> packageRestraint;
        final String systemKey;
        final String interfaceType;
        final int priority;
        private IMixinExcludeChecker checker;

        Mixin(ClassNode node) {
            this.node = node;
            AnnotationNode matcher = annotation(node.visibleAnnotations, ClassMatcher.class);
            value = list(value(matcher, "value"));
            implementz = list(value(matcher, "implementz"));
            packageRestraint = list(value(matcher, "packageRestraint"));
            systemKey = value(matcher, "systemKey");
            Type type = value(matcher, "interfaceType");
            interfaceType = type == null || type.getSort() != Type.OBJECT ? null : type.getInternalName();
            Integer p = value(annotation(node.visibleAnnotations, MixinPriority.class), "priority");
            priority = p == null ? 0 : p;
        }

        private static List<String> list(List<String> values) {
            return values == null ? Collections.<String>emptyList() : values;
        }

        synchronized IMixinExcludeChecker checker() {
            if (checker == null && node.interfaces.contains(Type.getInternalName(IMixinExcludeChecker.class))) {
                try {
                    checker = (IMixinExcludeChecker) Class.forName(node.name.replace('/', '.'), true, null).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return checker;
        }
    }
}
