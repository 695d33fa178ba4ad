package com.dynatrace.tools.android.api;

import com.dynatrace.android.instrumentation.filter.ClassExclusionFilter;
import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.CustomClassExclusionFilter;
import com.dynatrace.android.instrumentation.filter.CustomMethodExclusionFilter;
import com.dynatrace.android.instrumentation.filter.MethodExclusionFilter;
import com.dynatrace.android.instrumentation.filter.MethodLevelFilter;
import com.dynatrace.android.instrumentation.filter.PackageExclusionFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Exclusion filters for packages, classes and methods.</p>
 *
 * <p>A single filter rule for a class can be defined by using a fully qualified class name in the 'classes' property
 * or by using a specific filter.</p>
 *
 * <p>A single exclude filter for a method can be defined by using a fully qualified method in the form
 * '&lt;package&gt;.&lt;class&gt;:&lt;methodname&gt;:&lt;method_description&gt;' in the 'methods' property.
 * For example to exclude the method 'someMethod' on the class 'net.company.MyClass' add 'net.company.MyClass:someMethod:'.</p>
 *
 * @see ExcludeFilterOptions
 */
public interface ExcludeOptions {

  /**
   * Package names.
   * This property is only present for a compatibility of older configurations and
   * should be replaced by 'filter' elements.
   */
  List<String> getPackages();

  /**
   * Fully-qualified class names.
   * This property is only present for a compatibility of older configurations and
   * should be replaced by 'filter' elements.
   */
  List<String> getClasses();

  /**
   * Fully-qualified methods.
   * This property is only present for a compatibility of older configurations and
   * should be replaced by 'filter' elements.
   */
  List<String> getMethods();

  /**
   * Exclude class/method based on specific filter rules. For more details see the {@link ExcludeFilterOptions}
   * configuration class.
   *
   * @see ExcludeFilterOptions
   */
  List<? extends ExcludeFilterOptions> getFilters();

  /**
   * Return the package and class filters and the filters that have only 'className' defined.
   *
   * @return The list of all filters that are applied on class level
   */
  default List<ClassLevelFilter> getClassLevelFilter() {
    // The result is built fresh on every call, so callers may modify it. The legacy package and
    // class lists come first, then the class-level custom filters, in list order.
    List<ClassLevelFilter> filtersList = new ArrayList<ClassLevelFilter>();

    List<String> packages = getPackages();
    // A null legacy list is treated as empty here, although VerificationUtil rejects null lists.
    if (packages != null) {
      for (String f : packages) {
        filtersList.add(new PackageExclusionFilter(f));
      }
    }
    List<String> classes = getClasses();
    if (classes != null) {
      for (String f : classes) {
        filtersList.add(new ClassExclusionFilter(f));
      }
    }
    List<? extends ExcludeFilterOptions> filters = getFilters();
    if (filters != null) {
      for (ExcludeFilterOptions f : filters) {
        // Method-level entries are skipped here and go to getMethodLevelFilter instead. This way
        // each custom filter lands in exactly one of the two lists.
        if (f.isClassLevelFilter()) {
          filtersList.add(new CustomClassExclusionFilter(f.getClassName()));
        }
      }
    }

    return filtersList;
  }

  /**
   * Return the filters that define the exclusions for method level.
   *
   * @return The list of all filters that are applied on method level
   */
  default List<MethodLevelFilter> getMethodLevelFilter() {
    // The result is built fresh on every call. The legacy method strings come first, then the
    // custom filters that are not class level.
    List<MethodLevelFilter> filtersList = new ArrayList<MethodLevelFilter>();

    List<String> methodFilters = getMethods();
    if (methodFilters != null) {
      for (String f : methodFilters) {
        filtersList.add(new MethodExclusionFilter(f));
      }
    }
    List<? extends ExcludeFilterOptions> filters = getFilters();
    if (filters != null) {
      for (ExcludeFilterOptions f : filters) {
        // This is the complement of the check in getClassLevelFilter. A filter with a non-wildcard
        // method name or description is always treated as a method filter.
        if (!f.isClassLevelFilter()) {
          filtersList.add(new CustomMethodExclusionFilter(f.getClassName(), f.getMethodName(),
              f.getMethodDescription()));
        }
      }
    }

    return filtersList;
  }
}
