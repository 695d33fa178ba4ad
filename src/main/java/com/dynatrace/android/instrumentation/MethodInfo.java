/*
 * Immutable description of a method's name, descriptor, generic signature, declared exceptions and
 * access flags.
 */
package com.dynatrace.android.instrumentation;

import java.util.List;

import org.objectweb.asm.Opcodes;

public class MethodInfo {
    private final int accessFlags;
    private final String methodName;
    private final String methodDescriptor;
    private final String signature;
    private final List<String> exceptions;

    public MethodInfo(String methodName, String methodDescriptor, int accessFlags, String signature, List<String> exceptions) {
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
        this.signature = signature;
        this.exceptions = exceptions;
        // Clears ABSTRACT, NATIVE and SYNCHRONIZED and keeps the rest: ACC_PUBLIC | ACC_ABSTRACT
        // (0x0401) becomes ACC_PUBLIC (0x0001), so the flags describe a method that may carry
        // bytecode.
        this.accessFlags = accessFlags & ~(Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED);
    }

    public int getAccessFlags() {
        return this.accessFlags;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public String getMethodDescriptor() {
        return this.methodDescriptor;
    }

    public String getSignature() {
        return this.signature;
    }

    public List<String> getExceptions() {
        return this.exceptions;
    }
}
