package com.dynatrace.android.instrumentation.util;

import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.UnknownLambdaTagException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger logger = LoggerFactory.getLogger("Utils");

    /**
     * Builds a private static synthetic method that takes the captured values followed by the
     * lambda arguments and forwards them to the handle's target. For example, with captures (I)
     * and lambda arguments (J) returning V, the descriptor is (IJ)V.
     */
    public static LambdaConverterData extractLambdaIntoExtraMethod(final String newMethodName, final Handle methodHandle, final Type typeMethodDesc, final Type[] callArguments) throws UnknownLambdaTagException {
        final List<Type> types = new ArrayList<>();
        types.addAll(Arrays.asList(callArguments));
        types.addAll(Arrays.asList(typeMethodDesc.getArgumentTypes()));
        final StringBuilder sb = new StringBuilder("(");
        for (final Type type : types) {
            sb.append(type.getDescriptor());
        }
        sb.append(")");
        sb.append(typeMethodDesc.getReturnType().getDescriptor());

        final int access = Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC;
        final MethodNode methodNode = new MethodNode(access, newMethodName, sb.toString(), null, null);
        final InsnList instructions = methodNode.instructions;
        int count = 0;
        // A constructor reference needs NEW and DUP before the arguments, so that one copy of the
        // object is consumed by <init> and the other is returned.
        if (methodHandle.getTag() == Opcodes.H_NEWINVOKESPECIAL) {  // on invoke new we have to initialize the new object
            instructions.add(new TypeInsnNode(Opcodes.NEW, methodHandle.getOwner()));
            instructions.add(new InsnNode(Opcodes.DUP));
        }
        // load all captured and lambda arguments from the local variable slots
        for (final Type type : types) {
            // getOpcode turns ILOAD into the matching load for the type. Long and double take two
            // slots, so count advances by the type's size.
            instructions.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), count));
            count += type.getSize();
        }

        int code;
        switch (methodHandle.getTag()) {
            case Opcodes.H_NEWINVOKESPECIAL:
            case Opcodes.H_INVOKESPECIAL:
                code = Opcodes.INVOKESPECIAL;
                break;
            case Opcodes.H_INVOKEVIRTUAL:
                code = Opcodes.INVOKEVIRTUAL;
                break;
            case Opcodes.H_INVOKESTATIC:
                code = Opcodes.INVOKESTATIC;
                break;
            case Opcodes.H_INVOKEINTERFACE:
                code = Opcodes.INVOKEINTERFACE;
                break;
            default:
                // Handle kinds that are not listed, such as field handles, cannot be turned into a
                // forwarding call.
                throw new UnknownLambdaTagException("Unsupported tag value " + methodHandle.getTag() + " in method handle");
        }
        final MethodInsnNode methodInsnNode = new MethodInsnNode(code, methodHandle.getOwner(), methodHandle.getName(), methodHandle.getDesc(), methodHandle.isInterface());

        instructions.add(methodInsnNode);
        // IRETURN is turned into the matching return opcode for the type (RETURN for void).
        instructions.add(new InsnNode(typeMethodDesc.getReturnType().getOpcode(Opcodes.IRETURN)));

        return new LambdaConverterData(methodNode, methodInsnNode);
    }

    /**
     * Generates a synthetic method with the same descriptor, flags and exceptions as m that
     * forwards all its arguments to m on oldClassName.
     */
    public static MethodNode generateSyntheticMethod(final String oldClassName, final MethodInfo m, final String newMethodName, final boolean nest) {
        final Type methodDesc = Type.getType(m.getMethodDescriptor());
        final List<String> exceptions = m.getExceptions();
        // A null exception list becomes an empty array.
        final String[] exceptionInternalNames = exceptions != null ? m.getExceptions().toArray(new String[m.getExceptions().size()]) : new String[0];

        final int access = m.getAccessFlags() | Opcodes.ACC_SYNTHETIC;
        final MethodNode methodNode = new MethodNode(access, newMethodName, m.getMethodDescriptor(), m.getSignature(), exceptionInternalNames);

        int count = 0;
        final InsnList instructions = methodNode.instructions;

        // if not static method, then load this as the first local variable (i.e. 0 = this)
        final boolean isStatic = ((m.getAccessFlags() & Opcodes.ACC_STATIC) != 0);
        if (!isStatic) {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, count++));
        }

        // now load the rest of the function arguments as local variables 1,2,3,...
        // count keeps track of the next unused local variable slot
        for (final Type type : methodDesc.getArgumentTypes()) {
            instructions.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), count));
            count += type.getSize();
        }

        // super calls and private methods are invoked via invokespecial
        final boolean isPrivate = (nest) || (m.getAccessFlags() & Opcodes.ACC_PRIVATE) != 0;
        final int code = isStatic ? Opcodes.INVOKESTATIC : isPrivate ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        instructions.add(new MethodInsnNode(code, oldClassName, m.getMethodName(), m.getMethodDescriptor(), false));
        instructions.add(new InsnNode(methodDesc.getReturnType().getOpcode(Opcodes.IRETURN)));

        return methodNode;
    }

    public static MethodInsnNode generateMethodInstructionNode(final MethodInstruction methodInstruction){
        return new MethodInsnNode(methodInstruction.getOpcode(),
                methodInstruction.getClassName(),
                methodInstruction.getMethodName(),
                methodInstruction.getMethodDescriptor(),
                methodInstruction.isClassInterface());
    }

    public static void pushValueToStack(final InsnList insn, final int value) {
        // LDC with an Integer constant pushes the int for any value, at the cost of a constant
        // pool entry.
        insn.add(new LdcInsnNode(value));
    }

    public static void pushValueToStack(final InsnList insn, final boolean value) {
        insn.add(new InsnNode(value ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
    }

    public static void pushValueToStack(final InsnList insn, final String value) {
        if (value == null) {
            pushNullToStack(insn);
        } else {
            insn.add(new LdcInsnNode(value));
        }
    }

    /**
     * Emits code that builds the array at run time. For {"a","b"} this is: length, ANEWARRAY, then
     * DUP, index, value, AASTORE for each element. Null elements are stored as ACONST_NULL.
     */
    public static void pushValueToStack(final InsnList insn, final String[] values) {

        // handle null values accordingly
        if (values == null) {
            pushNullToStack(insn);
            return;
        }

        // ldc length
        pushValueToStack(insn, values.length);
        // anewarray java/lang/String:CreateEmptyArray
        Type t = Type.getType(values.getClass());
        // The array's element type is taken from the runtime class of values, so a subtype array
        // is built with its own element type.
        insn.add(new TypeInsnNode(Opcodes.ANEWARRAY, t.getElementType().getInternalName()));
        for (int i = 0; i < values.length; i++) {
            // dup
            insn.add(new InsnNode(Opcodes.DUP));
            // ldc index
            pushValueToStack(insn, i);
            // ldc value
            pushValueToStack(insn, values[i]);
            // aastore ... store value in array
            insn.add(new InsnNode(Opcodes.AASTORE));
        }
    }

    public static void pushNullToStack(final InsnList insn){
        insn.add(new InsnNode(Opcodes.ACONST_NULL));
    }

    /**
     * Loads the constant through GETSTATIC on its enum class, also for a constant with a body.
     */
    public static <E extends Enum<E>> void pushEnumToStack(final InsnList insn, E value) {

        if (value == null) {
            pushNullToStack(insn);
            return;
        }
        Type t = Type.getType(value.getDeclaringClass());
        insn.add(new FieldInsnNode(Opcodes.GETSTATIC,
                t.getInternalName(),
                value.name(),
                t.getDescriptor()));
    }

    /**
     * Replaces the whole method body and drops its try/catch blocks. enumName must be an internal slash-notation name, because it
     * is also used to build the field descriptor.
     */
    public static <E extends Enum<E>> void replaceEnumGetterInstructions(final MethodNode methodNode, final String enumName, final String valueName){
        final InsnList insn = methodNode.instructions;
        insn.clear();
        methodNode.tryCatchBlocks.clear();
        insn.add(new FieldInsnNode(Opcodes.GETSTATIC,
                enumName,
                valueName,
                "L" + enumName + ";"));
        insn.add(new InsnNode(Opcodes.ARETURN));
    }

    /**
     * These replace the whole body, try/catch blocks included, with a constant return. The method's return type must match the
     * return opcode used.
     */
    public static void replaceGetterInstructions(final MethodNode methodNode, final int valueToReturn){
        final InsnList insn = methodNode.instructions;
        insn.clear();
        methodNode.tryCatchBlocks.clear();
        Utils.pushValueToStack(insn, valueToReturn);
        insn.add(new InsnNode(Opcodes.IRETURN));
    }

    public static void replaceGetterInstructions(final MethodNode methodNode, final boolean valueToReturn){
        final InsnList insn = methodNode.instructions;
        insn.clear();
        methodNode.tryCatchBlocks.clear();
        Utils.pushValueToStack(insn, valueToReturn);
        insn.add(new InsnNode(Opcodes.IRETURN));
    }

    public static void replaceGetterInstructions(final MethodNode methodNode, final String[] valuesToReturn){
        final InsnList insn = methodNode.instructions;
        insn.clear();
        methodNode.tryCatchBlocks.clear();
        Utils.pushValueToStack(insn, valuesToReturn);
        insn.add(new InsnNode(Opcodes.ARETURN));
    }


    public static String dotToSlash(final String classNameInDotNotation){
        // The argument is a regular expression, so the dot has to be escaped.
        return classNameInDotNotation.replaceAll("\\.", "/");
    }

    public static String slashToDot(final String classNameInSlashNotation){
        return classNameInSlashNotation.replaceAll("/", ".");
    }
}
