package com.dynatrace.android.instrumentation.shared;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

public class TransformerUtils {
    /**
     * A functional interface for manipulating a method code instruction list
     * The parameter of {@link #create(InsnList)} provides the instruction list
     */
    public interface InstructionFactory {

        /**
         * Creates changes to the instruction list stored in <code>code</code>
         *
         * @param code A reference to the method instruction list
         */
        void create(InsnList code);

    }

    private static InsnList create(InstructionFactory factory) {
        return create(factory, -1, null, null);
    }

    /**
     * A slot below 0 means no value is kept. Otherwise the top stack value is stored into that slot
     * before the sensor code and loaded back afterwards, so that value is not lost when the sensor
     * call runs.
     */
    private static InsnList create(InstructionFactory factory, int slot, String desc, List<LocalVariableNode> localVariables) {
        InsnList node = new InsnList();
        //create clear instruction list, then add instrumentation code
        factory.create(node);
        //if we must preserve value on stack, store them into local variable
        if (slot >= 0) {
            LabelNode start = new LabelNode();
            LabelNode end = new LabelNode();

            // Store before, load after. If the factory added nothing, getFirst and getLast are
            // null here.
            node.insertBefore(node.getFirst(), new VarInsnNode(getStoreOpcode(desc), slot));
            node.insert(node.getLast(), new VarInsnNode(getLoadOpcode(desc), slot));
            node.insertBefore(node.getFirst(), start);
            node.insert(node.getLast(), end);
            // Registers a named local over the store/load range so debug information covers the
            // extra slot.
            localVariables.add(new LocalVariableNode("dynatraceTmpStorage", desc, null, start, end, slot));
        }
        return wrap(node);
    }

    private static int getStoreOpcode(String desc) {
        // Every int-like primitive shares the int store opcode. The void descriptor "V" falls
        // through to the exception below.
        if (desc.equals("B") || desc.equals("S") || desc.equals("I") || desc.equals("Z") || desc.equals("C")) {
            return Opcodes.ISTORE;
        } else if (desc.equals("J")) {
            return Opcodes.LSTORE;
        } else if (desc.equals("F")) {
            return Opcodes.FSTORE;
        } else if (desc.equals("D")) {
            return Opcodes.DSTORE;
        } else if (desc.startsWith("L") || desc.startsWith("[")) {
            return Opcodes.ASTORE;
        } else {
            throw new IllegalArgumentException(desc);
        }
    }

    private static int getLoadOpcode(String desc) {
        if (desc.equals("B") || desc.equals("S") || desc.equals("I") || desc.equals("Z") || desc.equals("C")) {
            return Opcodes.ILOAD;
        } else if (desc.equals("J")) {
            return Opcodes.LLOAD;
        } else if (desc.equals("F")) {
            return Opcodes.FLOAD;
        } else if (desc.equals("D")) {
            return Opcodes.DLOAD;
        } else if (desc.startsWith("L") || desc.startsWith("[")) {
            return Opcodes.ALOAD;
        } else {
            throw new IllegalArgumentException(desc);
        }
    }


    /**
     * Surrounds the instructions with three NOP instructions on each side
     *
     * @param node The instructions to wrap
     * @return The instructions in <code>node</code> with the added NOP instructions
     */
    private static InsnList wrap(InsnList node) {
        // Three NOPs are added on each side, for six in total.
        for (int index = 0; index < 3; index++) {
            node.insertBefore(node.getFirst(), new InsnNode(Opcodes.NOP));
            node.add(new InsnNode(Opcodes.NOP));
        }

        return node;
    }

    public static String getReturnType(String desc) {
        // For "(IJ)Ljava/lang/String;" this yields "Ljava/lang/String;".
        return desc.substring(desc.indexOf(')') + 1);
    }

    public static String[] getArgumentSignatures(String desc) {
        List<String> args = new ArrayList<>();

        // Starts after "(" and stops at ")". Gives "[[I" and "Ljava/lang/Object;" as separate
        // entries, for example.
        for (int index = 1; index < desc.length() && desc.charAt(index) != ')'; index++) {
            char next = desc.charAt(index);
            StringBuilder current = new StringBuilder("");

            // Array dimensions are collected first, then the element type is appended.
            for (;
                 next == '['; next = desc.charAt(index)) {
                current.append("[");
                index++;
            }

            if (next == 'L') {
                int idx = desc.indexOf(';', index);
                current.append(desc, index, idx + 1);
                // Jumps to the ";" and the loop increment moves past it.
                index = idx;
            } else {
                current.append(next);
            }

            args.add(current.toString());
        }

        return args.toArray(new String[args.size()]);
    }

    public static void insertAtMethodStartAndExit(MethodNode node, InstructionFactory entry, InstructionFactory exit) {
        insertAtMethodStartAndExit(node, entry, exit, false);
    }

    /**
     * Insert an instruction list at the start and end of <code>node</code>
     *
     * @param node The node to transform
     * @param entry A factory maintaining the instructions to insert at function launch
     * @param exit A factory maintaining the instructions to insert at function exit
     * @param expandFrames Whether the value on the stack at exit is kept in a temporary local variable while the
     *            exit instructions run
     */
    public static void insertAtMethodStartAndExit(MethodNode node, InstructionFactory entry, InstructionFactory exit, boolean expandFrames) {
        // Exit goes first, so the entry code is placed before the try range begin label and is not
        // covered by the exit handler.
        insertAtMethodExit(node, exit, expandFrames);
        insertAtMethodStart(node, entry);
    }

    public static void insertAtMethodStart(MethodNode node, InstructionFactory entry) {
        node.instructions.insertBefore(node.instructions.getFirst(), create(entry));
    }

    public static void insertAtMethodExitWithoutExceptionHandling(MethodNode node, InstructionFactory exit) {
        insertBeforeReturnInstr(node, exit, false);
    }

    public static void insertAtMethodExit(MethodNode node, InstructionFactory exit, boolean calculateFrames) {
        insertBeforeReturnInstr(node, exit, calculateFrames);

        LabelNode begin = new LabelNode();
        LabelNode end = new LabelNode();
        InsnList handler = new InsnList();

        // a new local slot is only reserved when the stack value has to be stored
        int idx = -1;
        // The slot is taken by post-increment, so it is the first unused local and maxLocals grows
        // by one.
        if (calculateFrames) {
            idx = node.maxLocals++;
        }
        // The handler keeps the caught Throwable in the temporary slot while the exit code runs,
        // then rethrows it.
        handler.add(create(exit, idx, "Ljava/lang/Throwable;", node.localVariables));
        handler.add(new InsnNode(Opcodes.ATHROW));

        // The protected range runs from before the first instruction to after the last one, with
        // the handler starting at the end label itself.
        node.instructions.insertBefore(node.instructions.getFirst(), begin);

        node.instructions.insert(node.instructions.getLast(), end);

        node.instructions.insert(end, handler);
        // Catch type Throwable makes the handler run for every exception. It is added last, so
        // handlers that already exist keep their priority.
        node.tryCatchBlocks.add(new TryCatchBlockNode(begin, end, end, "java/lang/Throwable"));
    }

    public static void insertAtMethodExit(MethodNode node, InstructionFactory exit) {
        insertAtMethodExit(node, exit, false);
    }

    public static void insertBeforeReturnInstr(MethodNode node, InstructionFactory exit, boolean expandFrames) {
        String desc = getReturnType(node.desc);
        int idx = -1;
        if (expandFrames && !desc.equals("V")) {
            // One temporary slot is shared by every return site; a void return leaves no value.
            idx = node.maxLocals++;
        }
        Iterator<AbstractInsnNode> iter = node.instructions.iterator();

        while (iter.hasNext()) {
            AbstractInsnNode insn = iter.next();

            if (!isReturnInstruction(insn)) {
                continue;
            }

            // Inserting before the current node does not disturb the iterator. Each return gets
            // its own fresh copy, because an InsnList can only be inserted once.
            node.instructions.insertBefore(insn, create(exit, idx, desc, node.localVariables));
        }
    }

    public static void insertBeforeAllInvocations(InsnList node, String methodName, InstructionFactory factory) {
        for (MethodInsnNode target : findInvocations(node, methodName)) {
            node.insertBefore(target, create(factory));
        }
    }

    public static void insertAfterAllInvocations(InsnList node, String methodName, InstructionFactory factory) {
        for (MethodInsnNode target : findInvocations(node, methodName)) {
            node.insert(target, create(factory));
        }
    }

    public static void insertBeforeFirstInvocation(InsnList node, String methodName, InstructionFactory factory) {
        // findInvocation returns null when nothing matches.
        node.insertBefore(findInvocation(node, methodName), create(factory));
    }

    public static void insertAfterFirstInvocation(InsnList node, String methodName, InstructionFactory factory) {
        node.insert(findInvocation(node, methodName), create(factory));
    }

    public static AbstractInsnNode createIntrospectionCall(Class<?> clazz, String name, String desc) {
        return new MethodInsnNode(Opcodes.INVOKESTATIC, clazz.getName().replace('.', '/'), name, desc, false);
    }

    public static boolean isReturnInstruction(AbstractInsnNode insn) {
        int opc = insn.getOpcode();

        return opc == Opcodes.RETURN || opc == Opcodes.ARETURN || opc == Opcodes.IRETURN || opc == Opcodes.LRETURN || opc == Opcodes.DRETURN || opc == Opcodes.FRETURN;
    }

    public static MethodInsnNode findInvocation(InsnList node, String methodName) {
        Iterator<AbstractInsnNode> iter = node.iterator();

        while (iter.hasNext()) {
            AbstractInsnNode insn = iter.next();

            if (insn instanceof MethodInsnNode) {
                if (methodName.equals(((MethodInsnNode) insn).name)) {
                    return (MethodInsnNode) insn;
                }
            }
        }

        return null;
    }

    public static MethodInsnNode[] findInvocations(InsnList node, String methodName) {
        List<MethodInsnNode> list = new ArrayList<>();
        Iterator<AbstractInsnNode> iter = node.iterator();

        while (iter.hasNext()) {
            AbstractInsnNode insn = iter.next();

            if (insn instanceof MethodInsnNode) {
                // A null method name selects every method invocation.
                if (methodName == null || methodName.equals(((MethodInsnNode) insn).name)) {
                    list.add((MethodInsnNode) insn);
                }
            }
        }

        // Collected beforehand so that inserting new code does not change which nodes are visited.
        return list.toArray(new MethodInsnNode[list.size()]);
    }

}
