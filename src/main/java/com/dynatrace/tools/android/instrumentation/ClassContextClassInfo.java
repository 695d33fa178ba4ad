/*
 * Wraps a class name together with its superclass and interface lists, and answers whether another
 * class can be assigned to it. ClassContextClassResolver creates instances in two ways: from
 * loaded class data, marked complete, or from a bare name with empty lists, marked incomplete.
 */
package com.dynatrace.tools.android.instrumentation;

import com.android.build.api.instrumentation.ClassData;
import com.dynatrace.android.instrumentation.ClassInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the class hierarchy information of Android's ClassData into a ClassInfo.
 */
public class ClassContextClassInfo implements ClassInfo {

  private final String className;
  private final List<String> superClasses;
  private final List<String> interfaces;
  private final boolean isResolved;

  public ClassContextClassInfo(ClassData classData) {
    // The lists are copied into new ArrayLists, so later changes to the ClassData lists do not
    // reach this object.
    this(
        classData.getClassName(),
        new ArrayList<>(classData.getSuperClasses()),
        new ArrayList<>(classData.getInterfaces()),
        true);
  }

  public ClassContextClassInfo(
      String className, List<String> superClasses, List<String> interfaces, boolean isResolved) {
    this.className = className;
    this.superClasses = superClasses;
    this.interfaces = interfaces;
    this.isResolved = isResolved;
  }

  @Override
  public String getName() {
    return className;
  }

  @Override
  public List<String> getSuperClasses() {
    return superClasses;
  }

  @Override
  public List<String> getInterfaces() {
    return interfaces;
  }

  @Override
  public boolean isAssignableFrom(ClassInfo otherClassInfo) {
    // A null argument leaves nothing to compare, so the answer is false.
    if (otherClassInfo == null) {
      return false;
    }

    // The result is true when the other class has this name or lists it among its superclasses or
    // interfaces. For example, if the other lists superclasses [java.lang.Object, foo.Base] and
    // this name is foo.Base, the result is true.
    return className.equals(otherClassInfo.getName())
        || otherClassInfo.getSuperClasses().contains(className)
        || otherClassInfo.getInterfaces().contains(className);
  }

  @Override
  public boolean isComplete() {
    return isResolved;
  }
}
