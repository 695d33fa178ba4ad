/*
 * Injects a prologue into a method of AndroidComposeViewAccessibilityDelegateCompat that uses the
 * int in slot 1 as a key into getCurrentSemanticsNodes(). The prologue first clears the
 * SemanticsManager configuration. It then looks up the entry for that key and takes the entry's
 * outer semantics modifier node. When the entry is non-null and that node has a coordinator, it
 * builds a SemanticsNode and stores its configuration through the inherited helpers. Either null
 * skips to the end, so the configuration stays null.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeAccessibilityNodeTransformation extends ComposeNodeTransformation implements MethodTransformation {
    private static final int NUM_OF_INIT_LOCALS = 3;

    /**
     * Slots 4 and 5 hold the map entry and the outer semantics node. The prologue writes them
     * before the original code runs, so they must lie past every parameter slot or a parameter
     * would be overwritten.
     */
    public static final int LOCAL_SEM_NODE_ADJ_BOUNDS = NUM_OF_INIT_LOCALS + 1;
    public static final int LOCAL_SEMANTICS_NODE = NUM_OF_INIT_LOCALS + 2;

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            // Cleared first so that when a null check below skips ahead, SemanticsManager holds
            // null rather than the configuration left by an earlier call.
            resetSemanticsConfiguration(instructions);

            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // INVOKESPECIAL on slot 0 requires the transformed method to be an instance method of
            // this same class.
            instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "androidx/compose/ui/platform/AndroidComposeViewAccessibilityDelegateCompat",
                    "getCurrentSemanticsNodes", "()Ljava/util/Map;", false));
            instructions.add(new VarInsnNode(Opcodes.ILOAD, 1));
            instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Integer",
                    "valueOf", "(I)Ljava/lang/Integer;", false));
            instructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map", "get",
                    "(Ljava/lang/Object;)Ljava/lang/Object;", true));
            // A missing key makes Map.get return null, and CHECKCAST lets null through, so the
            // IFNULL below catches the missing entry.
            instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, "androidx/compose/ui/platform/SemanticsNodeWithAdjustedBounds"));
            instructions.add(new VarInsnNode(Opcodes.ASTORE, LOCAL_SEM_NODE_ADJ_BOUNDS));

            instructions.add(new VarInsnNode(Opcodes.ALOAD, LOCAL_SEM_NODE_ADJ_BOUNDS));
            LabelNode skipObtainConfigurationLabelNode = new LabelNode();
            instructions.add(new JumpInsnNode(Opcodes.IFNULL, skipObtainConfigurationLabelNode));

            instructions.add(new VarInsnNode(Opcodes.ALOAD, LOCAL_SEM_NODE_ADJ_BOUNDS));
            instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "androidx/compose/ui/platform/SemanticsNodeWithAdjustedBounds",
                    "getSemanticsNode", "()Landroidx/compose/ui/semantics/SemanticsNode;", false));
            instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "androidx/compose/ui/semantics/SemanticsNode",
                    "getOuterSemanticsNode$ui_release", "()Landroidx/compose/ui/node/SemanticsModifierNode;", false));
            instructions.add(new VarInsnNode(Opcodes.ASTORE, LOCAL_SEMANTICS_NODE));

            instructions.add(new VarInsnNode(Opcodes.ALOAD, LOCAL_SEMANTICS_NODE));
            loadNodeCoordinatorOntoStack(instructions);
            instructions.add(new JumpInsnNode(Opcodes.IFNULL, skipObtainConfigurationLabelNode));

            obtainAndStoreConfigurationInSemanticsManager(instructions, LOCAL_SEMANTICS_NODE);
            // Both jumps land here with an empty operand stack, because each IFNULL pops the value
            // it tests.
            instructions.add(skipObtainConfigurationLabelNode);
        });
    }
}
