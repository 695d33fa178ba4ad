/*
 * Injects a prologue into a method whose slot 0 holds a semantics modifier node and slot 1 a
 * PointerEvent, and captures that node's semantics configuration into SemanticsManager. The
 * prologue clears the stored configuration first. It continues only when SemanticsManager reports
 * a release action for the event, the node has a coordinator and the layout node has an outer
 * semantics node. Any failed check jumps to the end, leaving the configuration null. The public
 * helpers each append one step to a given InsnList and are reused by
 * ComposeAccessibilityNodeTransformation, so each caller decides which operand is on the stack
 * before each step.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeNodeTransformation implements MethodTransformation {

    private static final int NUM_OF_INIT_LOCALS = 4;
    /**
     * Slot 5 receives the outer semantics node. The prologue writes it before the original code
     * runs, so it must lie past the parameter slots.
     */
    public static final int LOCAL_SEM_MOD_NODE = NUM_OF_INIT_LOCALS + 1;

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            resetSemanticsConfiguration(instructions);

            loadReleaseActionStateOntoStack(instructions);

            LabelNode target = new LabelNode();
            // IFEQ pops the boolean; false means the event is not a release, and nothing is
            // captured.
            instructions.add(new JumpInsnNode(Opcodes.IFEQ, target));

            // Slot 0 is used here as a SemanticsModifierNode and below as a DelegatableNode.
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            loadNodeCoordinatorOntoStack(instructions);
            instructions.add(new JumpInsnNode(Opcodes.IFNULL, target));

            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "androidx/compose/ui/node/DelegatableNodeKt",
                    "requireLayoutNode", "(Landroidx/compose/ui/node/DelegatableNode;)Landroidx/compose/ui/node/LayoutNode;", false));
            // getOuterSemantics can yield null here, which the check after the store handles.
            instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "androidx/compose/ui/semantics/SemanticsNodeKt",
                    "getOuterSemantics", "(Landroidx/compose/ui/node/LayoutNode;)Landroidx/compose/ui/node/SemanticsModifierNode;", false));
            instructions.add(new VarInsnNode(Opcodes.ASTORE, LOCAL_SEM_MOD_NODE));

            instructions.add(new VarInsnNode(Opcodes.ALOAD, LOCAL_SEM_MOD_NODE));
            instructions.add(new JumpInsnNode(Opcodes.IFNULL, target));

            obtainAndStoreConfigurationInSemanticsManager(instructions, LOCAL_SEM_MOD_NODE);
            // All three jumps meet here with an empty operand stack.
            instructions.add(target);
        });
    }

    /**
     * Pushes one boolean: whether SemanticsManager classifies the PointerEvent in slot 1 as a
     * release.
     */
    public void loadReleaseActionStateOntoStack(InsnList instructions) {
        instructions.add(new FieldInsnNode(Opcodes.GETSTATIC,
                "com/dynatrace/android/compose/SemanticsManager",
                "INSTANCE",
                "Lcom/dynatrace/android/compose/SemanticsManager;"));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
        instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "com/dynatrace/android/compose/SemanticsManager", "isReleaseActionState",
                "(Landroidx/compose/ui/input/pointer/PointerEvent;)Z", false));
    }

    /**
     * Expects a SemanticsModifierNode on top of the stack and replaces it with its node's
     * NodeCoordinator, which may be null. Callers follow it with IFNULL.
     */
    public void loadNodeCoordinatorOntoStack(InsnList instructions) {
        instructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
                "androidx/compose/ui/node/SemanticsModifierNode", "getNode",
                "()Landroidx/compose/ui/Modifier$Node;", true));
        instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "androidx/compose/ui/Modifier$Node", "getCoordinator$ui_release",
                "()Landroidx/compose/ui/node/NodeCoordinator;", false));
    }

    /**
     * Pushes the SemanticsManager instance first, so it lies beneath the configuration when
     * setConfiguration is invoked. nodeSemanticsIndex must name a slot holding a non-null
     * SemanticsModifierNode.
     */
    public void obtainAndStoreConfigurationInSemanticsManager(InsnList instructions, int nodeSemanticsIndex) {
        instructions.add(new FieldInsnNode(Opcodes.GETSTATIC,
                "com/dynatrace/android/compose/SemanticsManager",
                "INSTANCE",
                "Lcom/dynatrace/android/compose/SemanticsManager;"));

        // new SemanticsNode(node, true, null, 4, null) via the synthetic defaults constructor
        instructions.add(new TypeInsnNode(Opcodes.NEW, "androidx/compose/ui/semantics/SemanticsNode"));
        instructions.add(new InsnNode(Opcodes.DUP));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, nodeSemanticsIndex));
        instructions.add(new InsnNode(Opcodes.ICONST_1));
        instructions.add(new InsnNode(Opcodes.ACONST_NULL));
        // The int 4 is the Kotlin defaults mask: with bit 2 set, the third argument, the
        // LayoutNode, takes its default value.
        instructions.add(new InsnNode(Opcodes.ICONST_4));
        instructions.add(new InsnNode(Opcodes.ACONST_NULL));
        instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                "androidx/compose/ui/semantics/SemanticsNode", "<init>",
                "(Landroidx/compose/ui/node/SemanticsModifierNode;ZLandroidx/compose/ui/node/LayoutNode;ILkotlin/jvm/internal/DefaultConstructorMarker;)V",
                false));
        instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "androidx/compose/ui/semantics/SemanticsNode", "getConfig",
                "()Landroidx/compose/ui/semantics/SemanticsConfiguration;", false));
        instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "com/dynatrace/android/compose/SemanticsManager",
                "setConfiguration",
                "(Landroidx/compose/ui/semantics/SemanticsConfiguration;)V",
                false));
    }

    /**
     * Stores null as the configuration, so a prologue that stops early leaves no value from an
     * earlier call behind.
     */
    public void resetSemanticsConfiguration(InsnList instructions) {
        instructions.add(new FieldInsnNode(Opcodes.GETSTATIC,
                "com/dynatrace/android/compose/SemanticsManager",
                "INSTANCE",
                "Lcom/dynatrace/android/compose/SemanticsManager;"));
        instructions.add(new InsnNode(Opcodes.ACONST_NULL));
        instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "com/dynatrace/android/compose/SemanticsManager",
                "setConfiguration",
                "(Landroidx/compose/ui/semantics/SemanticsConfiguration;)V",
                false));
    }
}
