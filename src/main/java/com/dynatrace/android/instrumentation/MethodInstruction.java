/*
 * Immutable description of a method-invocation instruction: opcode, owner class, method name,
 * descriptor and whether the owner is an interface, the same five values ASM's visitMethodInsn
 * takes. Instances are created only through the static factories, each of which fixes the opcode
 * and interface flag for one kind of call.
 */
package com.dynatrace.android.instrumentation;

import org.objectweb.asm.Opcodes;

public class MethodInstruction {
    private final int opcode;
    private final String className;
    private final String methodName;
    private final String methodDescriptor;
    private final boolean classIsInterface;

    private MethodInstruction(int opcode, String className, String methodName, String methodDescriptor, boolean classIsInterface) {
        this.opcode = opcode;
        this.className = className;
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
        this.classIsInterface = classIsInterface;
    }

    /**
     * Private and super calls both use INVOKESPECIAL, which binds to the named class's method
     * without virtual dispatch.
     */
    public static MethodInstruction createPrivateMethodInstruction(String className, String methodName, String methodDescriptor) {
        return new MethodInstruction(Opcodes.INVOKESPECIAL, className, methodName, methodDescriptor, false);
    }

    public static MethodInstruction createSuperMethodInstruction(String className, String methodName, String methodDescriptor) {
        return new MethodInstruction(Opcodes.INVOKESPECIAL, className, methodName, methodDescriptor, false);
    }

    /**
     * INVOKEVIRTUAL dispatches on the receiver's runtime class.
     */
    public static MethodInstruction createPublicMethodInstruction(String className, String methodName, String methodDescriptor) {
        return new MethodInstruction(Opcodes.INVOKEVIRTUAL, className, methodName, methodDescriptor, false);
    }

    public static MethodInstruction createStaticMethodInstruction(String className, String methodName, String methodDescriptor) {
        return new MethodInstruction(Opcodes.INVOKESTATIC, className, methodName, methodDescriptor, false);
    }

    /**
     * Only the two interface factories set the interface flag, which the JVM needs so that
     * INVOKEINTERFACE and INVOKESTATIC resolve against an interface owner.
     */
    public static MethodInstruction createInterfaceMethodInstruction(String className, String methodName, String methodDescriptor) {
        return new MethodInstruction(Opcodes.INVOKEINTERFACE, className, methodName, methodDescriptor, true);
    }

    public static MethodInstruction createStaticInterfaceMethodInstruction(String className, String methodName, String methodDescriptor) {
        return new MethodInstruction(Opcodes.INVOKESTATIC, className, methodName, methodDescriptor, true);
    }

    /**
     * Constructors are invoked with INVOKESPECIAL on the special name <init>, and the descriptor
     * must return void, e.g. (Ljava/lang/String;)V.
     */
    public static MethodInstruction createConstructorInstruction(String className, String constructorDescriptor) {
        return new MethodInstruction(Opcodes.INVOKESPECIAL, className, "<init>", constructorDescriptor, false);
    }

    public int getOpcode() {
        return this.opcode;
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public String getMethodDescriptor() {
        return this.methodDescriptor;
    }

    public boolean isClassInterface() {
        return this.classIsInterface;
    }
}
