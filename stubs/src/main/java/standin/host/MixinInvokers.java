// Stand-in for the one part of Mixin that the host examples apply: a static @Invoker of a mod mixin calls its target's member (a java agent).
package standin.host;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Rewrites each static @Invoker method of a mixin class into a call to the same member of the mixin's target. */
public final class MixinInvokers implements ClassFileTransformer {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";

    public static void premain(String arguments, Instrumentation instrumentation) {
        instrumentation.addTransformer(new MixinInvokers());
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || !name.startsWith("dev/braritec/")) return null;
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
