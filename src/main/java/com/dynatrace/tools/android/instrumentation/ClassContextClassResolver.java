/*
 * Looks up a class by name in the given ClassContext and turns the result into a
 * ClassContextClassInfo, so each lookup returns a non-null answer.
 */
package com.dynatrace.tools.android.instrumentation;

import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;

import java.util.ArrayList;

/**
 * Makes the class graph information from AGP available to the instrumentation.
 */
public class ClassContextClassResolver implements ClassResolver {

  private final ClassContext classContext;

  public ClassContextClassResolver(ClassContext classContext) {
    this.classContext = classContext;
  }

  @Override
  public ClassInfo resolveClass(String name) {
    ClassData classData = classContext.loadClassData(name);
    // With no class data, the result carries only the name, empty hierarchy lists and isComplete()
    // false. When it is passed as the other class, assignability matches only on an equal name.
    if (classData == null) {
      return new ClassContextClassInfo(name, new ArrayList<>(), new ArrayList<>(), false);
    } else {
      return new ClassContextClassInfo(classData);
    }
  }
}
