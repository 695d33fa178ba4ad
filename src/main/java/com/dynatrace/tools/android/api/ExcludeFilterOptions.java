package com.dynatrace.tools.android.api;

/**
 * <p>Configuration of a single class/method exclusion filter.</p>
 *
 * <p>A single filter rule for a class is defined by the 'className' property.</p>
 *
 * <p>A single filter rule for a method is defined by the 'className' and 'methodName' properties.
 * You can also provide the method description by the property 'methodDescription', but this is optional.
 * If you do not specify the description property, all methods with a matching name are excluded.</p>
 *
 * <p>Undefined properties default to the '.*' wildcard, but a filter must not consist of wildcards only.</p>
 *
 * @see ExcludeOptions
 */
public interface ExcludeFilterOptions {

  /**
   * Class name pattern. If 'methodName' and 'methodDescription' are both the wildcard, the whole class will be
   * excluded.
   */
  String getClassName();

  /**
   * Method name pattern. For the definition of methods it is necessary to use this property together with the
   * 'className' property.
   */
  String getMethodName();

  /**
   * Method description pattern. For the definition of methods it is necessary to use this property together with
   * the 'className' property. The wildcard matches any description.
   */
  String getMethodDescription();

  /**
   * Whether the filter is a class level filter or a method level filter.
   */
  default boolean isClassLevelFilter() {
    // A filter is class level only when both the method name and the description are exactly the
    // wildcard string. Any other value, including null, makes it a method filter. For example,
    // className "a.B" with methodName ".*" and methodDescription ".*" excludes the whole class.
    return ".*".equals(getMethodName()) && ".*".equals(getMethodDescription());
  }

}
