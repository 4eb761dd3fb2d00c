// Stand-in for the part of Mixin that the host examples apply (a java agent): the mod's @Invoker and @Accessor interfaces reach their target's members.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Rewrites each static @Invoker method of a mixin class into a call to the same member of the mixin's target, and makes
 * each target of an accessor interface (listed in the mod's mixin configs) implement it: @Accessor methods read or
 * write the named field, instance @Invoker methods call the named method.
 */
public final class MixinInvokers implements ClassFileTransformer {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private final Map<String, List<ClassNode>> accessors = new HashMap<>();

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinInvokers invokers = new MixinInvokers();
        invokers.scan(ClassLoader.getSystemClassLoader());
        instrumentation.addTransformer(invokers);
    }

    /** Reads the mixin configs that fabric.mod.json files name and keeps the accessor interfaces by target. */
    private void scan(ClassLoader loader) throws Exception {
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod = read(mods.nextElement().openStream());
            if (!mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                InputStream stream = loader.getResourceAsStream(name);
                if (stream == null) continue;
                JsonObject config = read(stream);
                for (String section : List.of("mixins", "client", "server")) {
                    if (!config.has(section)) continue;
                    for (JsonElement mixin : config.getAsJsonArray(section)) {
                        String path = (config.get("package").getAsString() + "." + mixin.getAsString()).replace('.', '/') + ".class";
                        try (InputStream bytes = loader.getResourceAsStream(path)) {
                            if (bytes == null) continue;
                            ClassNode node = new ClassNode();
                            new ClassReader(bytes.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
                            Type target = target(node);
                            boolean generated = node.methods.stream().anyMatch(m -> (m.access & Opcodes.ACC_STATIC) == 0
                                    && (annotation(m.visibleAnnotations, ACCESSOR) != null || annotation(m.visibleAnnotations, INVOKER) != null));
                            if (target != null && generated && (node.access & Opcodes.ACC_INTERFACE) != 0 && (node.access & Opcodes.ACC_PUBLIC) != 0) {
                                accessors.computeIfAbsent(target.getInternalName(), key -> new ArrayList<>()).add(node);
                            }
                        }
                    }
                }
            }
        }
    }

    private static JsonObject read(InputStream stream) throws Exception {
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name != null && accessors.containsKey(name)) return implement(name, bytes);
        if (name == null || !name.startsWith("dev/braritec/")) return null;
        // Only classes that name @Invoker are parsed, so the mod's other classes load untouched.
        if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(INVOKER)) return null;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        Type target = target(node);
        if (target == null) return null;
        boolean changed = false;
        for (MethodNode method : node.methods) {
            AnnotationNode invoker = annotation(method.visibleAnnotations, INVOKER);
            if (invoker == null || (method.access & Opcodes.ACC_STATIC) == 0) continue;
            String member = invoker.values != null && invoker.values.get(0).equals("value") ? (String) invoker.values.get(1) : method.name;
            method.instructions = call(target.getInternalName(), member, method.desc);
            method.tryCatchBlocks.clear();
            if (method.localVariables != null) method.localVariables.clear();
            changed = true;
        }
        if (!changed) return null;
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** Makes the target class implement its accessor interfaces. */
    private byte[] implement(String name, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        if ((node.access & Opcodes.ACC_INTERFACE) != 0) return null;
        for (ClassNode accessor : accessors.get(name)) {
            node.interfaces.add(accessor.name);
            for (MethodNode method : accessor.methods) {
                if ((method.access & Opcodes.ACC_STATIC) != 0) continue;
                AnnotationNode field = annotation(method.visibleAnnotations, ACCESSOR);
                AnnotationNode invoker = annotation(method.visibleAnnotations, INVOKER);
                InsnList code = field != null ? field(node, method, member(field, method.name))
                        : invoker != null ? invoke(node, method, member(invoker, method.name)) : null;
                if (code == null) continue;
                MethodNode body = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
                body.instructions = code;
                node.methods.add(body);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    private static String member(AnnotationNode annotation, String method) {
        if (annotation.values != null && annotation.values.get(0).equals("value")) return (String) annotation.values.get(1);
        String bare = method.replaceFirst("^(get|set|is|call|invoke)", "");
        return bare.isEmpty() ? method : Character.toLowerCase(bare.charAt(0)) + bare.substring(1);
    }

    private static InsnList field(ClassNode owner, MethodNode method, String name) {
        FieldNode field = owner.fields.stream().filter(f -> f.name.equals(name)).findFirst().orElse(null);
        if (field == null) return null;
        Type type = Type.getMethodType(method.desc);
        boolean isStatic = (field.access & Opcodes.ACC_STATIC) != 0;
        InsnList code = new InsnList();
        if (!isStatic) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        if (type.getArgumentTypes().length == 1) {
            field.access &= ~Opcodes.ACC_FINAL;
            code.add(new VarInsnNode(type.getArgumentTypes()[0].getOpcode(Opcodes.ILOAD), 1));
            code.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, owner.name, name, field.desc));
            code.add(new InsnNode(Opcodes.RETURN));
        } else {
            code.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, owner.name, name, field.desc));
            if (type.getReturnType().getSort() >= Type.ARRAY && !type.getReturnType().getDescriptor().equals(field.desc)) {
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getReturnType().getInternalName()));
            }
            code.add(new InsnNode(type.getReturnType().getOpcode(Opcodes.IRETURN)));
        }
        return code;
    }

    private static InsnList invoke(ClassNode owner, MethodNode method, String name) {
        if (owner.methods.stream().noneMatch(m -> m.name.equals(name) && m.desc.equals(method.desc))) return null;
        InsnList code = new InsnList();
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int slot = 1;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            slot += argument.getSize();
        }
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner.name, name, method.desc, false));
        code.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
        return code;
    }

    private static Type target(ClassNode node) {
        AnnotationNode mixin = annotation(node.invisibleAnnotations, MIXIN);
        if (mixin == null || mixin.values == null) return null;
        for (int i = 0; i < mixin.values.size(); i += 2) {
            if (mixin.values.get(i).equals("value") && mixin.values.get(i + 1) instanceof List<?> types && !types.isEmpty()) {
                return (Type) types.getFirst();
            }
        }
        return null;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String descriptor) {
        if (annotations == null) return null;
        for (AnnotationNode annotation : annotations) if (annotation.desc.equals(descriptor)) return annotation;
        return null;
    }

    private static InsnList call(String owner, String member, String descriptor) {
        InsnList code = new InsnList();
        Type method = Type.getMethodType(descriptor);
        boolean constructor = member.equals("<init>");
        if (constructor) {
            code.add(new TypeInsnNode(Opcodes.NEW, owner));
            code.add(new InsnNode(Opcodes.DUP));
        }
        int slot = 0;
        for (Type argument : method.getArgumentTypes()) {
            code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            slot += argument.getSize();
        }
        String called = constructor ? Type.getMethodDescriptor(Type.VOID_TYPE, method.getArgumentTypes()) : descriptor;
        code.add(new MethodInsnNode(constructor ? Opcodes.INVOKESPECIAL : Opcodes.INVOKESTATIC, owner, member, called, false));
        code.add(new InsnNode(method.getReturnType().getOpcode(Opcodes.IRETURN)));
        return code;
    }
}
