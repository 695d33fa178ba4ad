/*
 * Instruments PagerState so that a page-change callback can observe page moves. At class level it
 * adds a callback field, an int field holding the last recorded page, and a public setter for the
 * callback. Prologues go into updateOnScrollStopped$foundation_release, which reads the page from
 * getCurrentPage(), and into scrollToPage, which uses its int page argument. Each prologue calls
 * the callback with the new page and the recorded previous page when a callback is set, then
 * records the new page as previous. Until the setter is called the callback is null, and only the
 * recording runs.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;

import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposePagerStateTransformation implements ComposeTransformation {

    private static final String CLASS_NAME = "androidx.compose.foundation.pager.PagerState";

    private static final String UPDATE_ON_SCROLL_METHOD_NAME = "updateOnScrollStopped$foundation_release";
    private static final String UPDATE_ON_SCROLL_METHOD_DESCRIPTION = "()V";

    private static final String SCROLL_TO_PAGE_METHOD_NAME = "scrollToPage";
    private static final String SCROLL_TO_PAGE_METHOD_DESCRIPTION = "(IFLkotlin/coroutines/Continuation;)Ljava/lang/Object;";

    @Override
    public boolean transformClass(ClassNode node) {
        addPageChangedCallbackField(node);
        addPreviousPageField(node);
        addPageChangedCallbackSetMethod(node);
        return true;
    }

    @Override
    public boolean transformMethod(MethodNode node) {
        if (node.name.equals(UPDATE_ON_SCROLL_METHOD_NAME) && node.desc.equals(UPDATE_ON_SCROLL_METHOD_DESCRIPTION)) {
            transformUpdateOnScrollStopped(node);
            return true;
        }
        if (node.name.equals(SCROLL_TO_PAGE_METHOD_NAME) && node.desc.equals(SCROLL_TO_PAGE_METHOD_DESCRIPTION)) {
            transformScrollToPage(node);
            return true;
        }
        return false;
    }

    @Override
    public boolean exactClassForInstrumentation(String instrumentationClass) {
        // Compares against the dotted class name, so callers must pass names in that form.
        return CLASS_NAME.equals(instrumentationClass);
    }

    private void addPageChangedCallbackField(ClassNode node) {
        FieldVisitor visitor = node.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, "dyn$pageChangedCallback",
                "Lcom/dynatrace/android/compose/pager/PageChangedCallback;", null, null);
        visitor.visitEnd();
    }

    private void addPreviousPageField(ClassNode node) {
        // Starts at 0, so the first callback after construction reports 0 as the previous page.
        FieldVisitor visitor = node.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, "dyn$previousPage", "I", null, 0);
        visitor.visitEnd();
    }

    private void addPageChangedCallbackSetMethod(ClassNode node) {
        MethodVisitor visitor = node.visitMethod(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC, "dyn$setPageChangedCallback",
                "(Lcom/dynatrace/android/compose/pager/PageChangedCallback;)V", null, null);

        visitor.visitCode();
        visitor.visitVarInsn(Opcodes.ALOAD, 0);
        visitor.visitVarInsn(Opcodes.ALOAD, 1);
        visitor.visitFieldInsn(Opcodes.PUTFIELD, "androidx/compose/foundation/pager/PagerState",
                "dyn$pageChangedCallback", "Lcom/dynatrace/android/compose/pager/PageChangedCallback;");
        visitor.visitInsn(Opcodes.RETURN);
        // Two stack entries (this and the argument) and two locals (this and the parameter).
        visitor.visitMaxs(2, 2);
        visitor.visitEnd();
    }

    private void transformUpdateOnScrollStopped(MethodNode node) {
        TransformerUtils.insertAtMethodStart(node, instructions -> {
            InsnList fetchCurrentPageInstructions = new InsnList();
            fetchCurrentPageInstructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            fetchCurrentPageInstructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                    "androidx/compose/foundation/pager/PagerState",
                    "getCurrentPage", "()I", false));

            addPageChangedCallbackInstructions(instructions, fetchCurrentPageInstructions, getUpdatePreviousPageFieldForSwipe());
        });
    }

    private void transformScrollToPage(MethodNode node) {
        TransformerUtils.insertAtMethodStart(node, instructions -> {
            InsnList fetchCurrentPageInstructions = new InsnList();
            // Slot 1 is scrollToPage's int page argument, which is the requested target page.
            fetchCurrentPageInstructions.add(new VarInsnNode(Opcodes.ILOAD, 1));

            addPageChangedCallbackInstructions(instructions, fetchCurrentPageInstructions, getUpdatePreviousPageFieldForScroll());
        });
    }

    /**
     * Reads the callback field twice: once for the null check, which IFNULL consumes, and once as
     * the receiver of invoke. invoke(current, previous) runs before the update, so the callback
     * sees the old previous page. The label sits before the update, so recording happens even
     * without a callback. Example: with previous page 2, scrollToPage(5, ...) gives invoke(5, 2),
     * and previous becomes 5. Adding an InsnList moves its nodes out of it, so each prologue
     * builds fresh lists.
     */
    private void addPageChangedCallbackInstructions(InsnList instructions, InsnList fetchCurrentPageInstructions, InsnList updatePreviousPageInstructions) {
        // null check
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new FieldInsnNode(Opcodes.GETFIELD,
                "androidx/compose/foundation/pager/PagerState", "dyn$pageChangedCallback",
                "Lcom/dynatrace/android/compose/pager/PageChangedCallback;"));

        LabelNode labelNode = new LabelNode();
        instructions.add(new JumpInsnNode(Opcodes.IFNULL, labelNode));

        // instrumentation callback
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new FieldInsnNode(Opcodes.GETFIELD,
                "androidx/compose/foundation/pager/PagerState", "dyn$pageChangedCallback",
                "Lcom/dynatrace/android/compose/pager/PageChangedCallback;"));
        instructions.add(fetchCurrentPageInstructions);

        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new FieldInsnNode(Opcodes.GETFIELD,
                "androidx/compose/foundation/pager/PagerState", "dyn$previousPage", "I"));

        instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "com/dynatrace/android/compose/pager/PageChangedCallback", "invoke",
                "(II)V", false));

        instructions.add(labelNode);

        instructions.add(updatePreviousPageInstructions);
    }

    /**
     * Two loads of this: the lower one is the PUTFIELD target and the upper one the receiver of
     * getCurrentPage().
     */
    private InsnList getUpdatePreviousPageFieldForSwipe() {
        InsnList instructions = new InsnList();

        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "androidx/compose/foundation/pager/PagerState",
                "getCurrentPage", "()I", false));
        instructions.add(new FieldInsnNode(Opcodes.PUTFIELD,
                "androidx/compose/foundation/pager/PagerState", "dyn$previousPage", "I"));
        return instructions;
    }

    /**
     * Stores the scrollToPage argument as the previous page, the same value just passed to the
     * callback as the current page.
     */
    private InsnList getUpdatePreviousPageFieldForScroll() {
        InsnList instructions = new InsnList();

        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new VarInsnNode(Opcodes.ILOAD, 1));
        instructions.add(new FieldInsnNode(Opcodes.PUTFIELD,
                "androidx/compose/foundation/pager/PagerState", "dyn$previousPage", "I"));
        return instructions;
    }
}
