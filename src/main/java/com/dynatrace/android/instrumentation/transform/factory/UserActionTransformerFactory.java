/*
 * Builds the bytecode transformer that instruments Android user-interaction callbacks, choosing
 * which callbacks to cover from a set of boolean flags. generateTransformer reads the Sensors
 * flags held by the factory. For each enabled flag it calls a private builder that resolves the
 * target listener interface or Activity class through the ClassResolver. That builder pairs one
 * method signature with a static enter callback and a static exit callback. The resulting sensor
 * groups are collected in a fixed order and handed to a DefaultSubTransformer, while Sensors is an
 * immutable flag set created through its Builder, with a shortcut that turns every flag on.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserActionTransformerFactory implements TransformerFactory {

    private static final Logger logger = LoggerFactory.getLogger(UserActionTransformerFactory.class.getSimpleName());
    /**
     * Targets are written as dotted binary names, with $ before a nested interface, and go to
     * ClassResolver.resolveClass as they stand; only the callback owner name is passed through
     * Utils.dotToSlash.
     */
    private static final String ON_CLICK_LISTENER = "android.view.View$OnClickListener";
    private static final String ON_ITEM_CLICK_LISTENER = "android.widget.AdapterView$OnItemClickListener";
    private static final String ON_ITEM_SELECTED_LISTENER = "android.widget.AdapterView$OnItemSelectedListener";
    private static final String ON_MENU_ITEM_CLICK_LISTENER = "android.view.MenuItem$OnMenuItemClickListener";
    /**
     * The support-library and AndroidX builds of ViewPager and SwipeRefreshLayout have separate
     * class names, so each listener has two constants and generateTransformer builds a group for
     * each.
     */
    private static final String ON_PAGE_CHANGE_LISTENER_SUPPORT = "android.support.v4.view.ViewPager$OnPageChangeListener";
    private static final String ON_REFRESH_LISTENER_SUPPORT = "android.support.v4.widget.SwipeRefreshLayout$OnRefreshListener";
    private static final String ON_PAGE_CHANGE_LISTENER_ANDROID_X = "androidx.viewpager.widget.ViewPager$OnPageChangeListener";
    private static final String ON_REFRESH_LISTENER_ANDROID_X = "androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener";
    /**
     * Unlike the other targets this is a class rather than a listener interface; it is used only
     * for the onOptionsItemSelected sensor.
     */
    private static final String ACTIVITY = "android.app.Activity";
    /**
     * Read only in generateTransformer; since every Sensors field is final and set only in its
     * private constructor, the flags cannot change between calls.
     */
    private final Sensors sensors;

    /**
     * No null check is made here; a null argument surfaces as a NullPointerException on the first
     * flag read in generateTransformer.
     */
    public UserActionTransformerFactory(Sensors sensors) {
        this.sensors = sensors;
    }

    // passes the clicked view (ALOAD, parameter 1) and its position (ILOAD, parameter 2) to the enter callback
    private static ParameterInstructionProvider generateAdapterViewParameters() {
        // For onItemClick(AdapterView, View, int, long) local slot 1 holds the View and slot 2 the
        // int position, which matches the enter callback's (Landroid/view/View;I)V descriptor.
        // Changing either slot or opcode breaks that descriptor match.
        return ParameterInstructionProvider.withCustomParameter(Opcodes.ALOAD, 1)
                .andThen(ParameterInstructionProvider.withCustomParameter(Opcodes.ILOAD, 2));
    }

    /**
     * Builds the transformation pair for the two AdapterView callbacks: the exit transformation
     * gets no parameter provider, while the start transformation gets the view-and-position
     * provider. Every other sensor here uses MethodSensorImpl.generateDefaultMethodTransformer,
     * and in each of those cases the enter callback's parameter list equals the instrumented
     * method's, for example (Landroid/view/View;) for onClick. The AdapterView methods take four
     * parameters but their enter callbacks take two, so they need this explicit provider.
     */
    private static MethodTransformation[] generateAdapterViewMethodSensor(final MethodInstruction startSensorMethod, final MethodInstruction exitSensorMethod) {
        return new MethodTransformation[]{new ExitMethodTransformation(exitSensorMethod, null), new StartMethodTransformation(startSensorMethod, generateAdapterViewParameters())};
    }

    /**
     * Each enabled single-target flag adds one group, and the page-change and refresh flags add
     * two each, AndroidX first and then support. With allSensorsActivated that is 5 + 2 × 2 = 9
     * groups, and with only onRefreshListener set it is 2. With every flag false the empty list is
     * still handed on. The method declares Exception, so a failure in any builder leaves the
     * caller with no transformer at all.
     */
    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {

        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();

        // Groups are added in the order of these checks, so the list order is fixed no matter in
        // which order the Builder flags were set.
        if (sensors.onClickListener) {
            methodSensors.add(generateOnClickListenerSensors(classResolver));
        }

        // onItemClick and onItemSelected have separate flags even though both sensors are built
        // through generateAdapterViewMethodSensor.
        if (sensors.onItemClickListener) {
            methodSensors.add(generateOnItemClickListenerSensors(classResolver));
        }

        if (sensors.onItemSelectedListener) {
            methodSensors.add(generateOnItemSelectedListenerSensors(classResolver));
        }

        if (sensors.onMenuItemClickListener) {
            methodSensors.add(generateOnMenuItemClickListenerSensors(classResolver));
        }

        // The flag is named after the method rather than a listener, and it switches on the
        // Activity sensor from generateActivitySensors.
        if (sensors.onOptionsItemSelected) {
            methodSensors.add(generateActivitySensors(classResolver));
        }

        // Both variants use the same onPageSelected_enter and onPageSelected_exit callbacks, so a
        // listener of either library type feeds the same callback pair.
        if (sensors.onPageChangeListener) {
            methodSensors.add(generateOnPageChangeListenerAndroidxSensors(classResolver));
            methodSensors.add(generateOnPageChangeListenerSupportSensors(classResolver));
        }

        // As with page changes, both refresh variants call the same onRefresh_enter and
        // onRefresh_exit methods.
        if (sensors.onRefreshListener) {
            methodSensors.add(generateOnRefreshListenerAndroidxSensors(classResolver));
            methodSensors.add(generateOnRefreshListenerSupportSensors(classResolver));
        }

        // The name string is passed as given; a fresh empty list goes in the second position, and
        // every group built above goes in the third.
        return new DefaultSubTransformer("UserActionTransformer", new ArrayList<>(), methodSensors, classResolver);
    }

    /**
     * Pairs the onClick(View) method with an enter callback that takes the same View and an exit
     * callback that takes nothing.
     */
    private SensorGroup<MethodSensor> generateOnClickListenerSensors(final ClassResolver classResolver) {
        // The access value is ACC_PUBLIC (0x0001) OR ACC_ABSTRACT (0x0400), which is 0x0401, or
        // 1025. The same flags, a null fourth argument and a fresh empty list are used for every
        // MethodInfo in this class.
        final MethodInfo methodInfo = new MethodInfo("onClick", "(Landroid/view/View;)V", Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, null, new ArrayList<>());
        return new SensorGroupImpl<MethodSensor>(
                classResolver.resolveClass(ON_CLICK_LISTENER),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                MethodSensorImpl.generateDefaultMethodTransformer(
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onClick_enter",
                                                "(Landroid/view/View;)V"),
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onClick_exit",
                                                "()V")
                                )
                        )
                }
        );
    }

    /**
     * The enter callback takes (View, int) instead of the method's full (AdapterView, View, int,
     * long) list, which is why this builder calls generateAdapterViewMethodSensor rather than the
     * default transformer.
     */
    private SensorGroup<MethodSensor> generateOnItemClickListenerSensors(final ClassResolver classResolver) {
        final MethodInfo methodInfo = new MethodInfo("onItemClick", "(Landroid/widget/AdapterView;Landroid/view/View;IJ)V", Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, null, new ArrayList<>());
        return new SensorGroupImpl<MethodSensor>(
                classResolver.resolveClass(ON_ITEM_CLICK_LISTENER),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                generateAdapterViewMethodSensor(
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onItemClick_enter",
                                                "(Landroid/view/View;I)V"),
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onItemClick_exit",
                                                "()V")
                                )
                        )
                }
        );
    }

    /**
     * Same shape and descriptor as the onItemClick builder; only the method name and the two
     * callback names differ, and it also relies on generateAdapterViewMethodSensor.
     */
    private SensorGroup<MethodSensor> generateOnItemSelectedListenerSensors(final ClassResolver classResolver) {
        final MethodInfo methodInfo = new MethodInfo("onItemSelected", "(Landroid/widget/AdapterView;Landroid/view/View;IJ)V", Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, null, new ArrayList<>());
        return new SensorGroupImpl<MethodSensor>(
                classResolver.resolveClass(ON_ITEM_SELECTED_LISTENER),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                generateAdapterViewMethodSensor(
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onItemSelected_enter",
                                                "(Landroid/view/View;I)V"),
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onItemSelected_exit",
                                                "()V")
                                )
                        )
                }
        );
    }

    /**
     * The instrumented method returns boolean (Z) while the exit callback is ()V, so the return
     * value is not passed to it; the enter callback takes the MenuItem argument.
     */
    private SensorGroup<MethodSensor> generateOnMenuItemClickListenerSensors(final ClassResolver classResolver) {
        final MethodInfo methodInfo = new MethodInfo("onMenuItemClick", "(Landroid/view/MenuItem;)Z", Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, null, new ArrayList<>());
        return new SensorGroupImpl<MethodSensor>(
                classResolver.resolveClass(ON_MENU_ITEM_CLICK_LISTENER),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                MethodSensorImpl.generateDefaultMethodTransformer(
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onMenuItemClick_enter",
                                                "(Landroid/view/MenuItem;)V"),
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onMenuItemClick_exit",
                                                "()V")
                                )
                        )
                }
        );
    }

    private SensorGroup<MethodSensor> generateActivitySensors(final ClassResolver classResolver) {
        // This uses the same abstract access flags as the interface sensors, although the target
        // here is the Activity class.
        final MethodInfo methodInfo = new MethodInfo("onOptionsItemSelected", "(Landroid/view/MenuItem;)Z", Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, null, new ArrayList<>());
        // Resolves android.app.Activity rather than an interface; the callbacks mirror the
        // menu-item pair, with the MenuItem going to onOptionsItemSelected_enter.
        return new SensorGroupImpl<MethodSensor>(
                classResolver.resolveClass(ACTIVITY),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                MethodSensorImpl.generateDefaultMethodTransformer(
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onOptionsItemSelected_enter",
                                                "(Landroid/view/MenuItem;)V"),
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onOptionsItemSelected_exit",
                                                "()V")
                                )
                        )
                }
        );
    }

    /**
     * Only onPageSelected(int) is instrumented, not the listener's other methods, and the enter
     * callback receives that int argument. The AndroidX builder below is identical apart from the
     * resolved class name.
     */
    private SensorGroup<MethodSensor> generateOnPageChangeListenerSupportSensors(final ClassResolver classResolver) {
        final MethodInfo methodInfo = new MethodInfo("onPageSelected", "(I)V", Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, null, new ArrayList<>());

        return new SensorGroupImpl<MethodSensor>(
                classResolver.resolveClass(ON_PAGE_CHANGE_LISTENER_SUPPORT),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                MethodSensorImpl.generateDefaultMethodTransformer(
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onPageSelected_enter",
                                                "(I)V"),
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onPageSelected_exit",
                                                "()V")
                                )
                        )
                }
        );
    }

    /**
     * onRefresh takes no arguments, so both the enter and exit callbacks have the ()V descriptor.
     * It differs from the AndroidX builder only in the class it resolves.
     */
    private SensorGroup<MethodSensor> generateOnRefreshListenerSupportSensors(final ClassResolver classResolver) {
        final MethodInfo methodInfo = new MethodInfo("onRefresh", "()V", Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, null, new ArrayList<>());
        return new SensorGroupImpl<MethodSensor>(
                classResolver.resolveClass(ON_REFRESH_LISTENER_SUPPORT),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                MethodSensorImpl.generateDefaultMethodTransformer(
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onRefresh_enter",
                                                "()V"),
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onRefresh_exit",
                                                "()V")
                                )
                        )
                }
        );
    }

    /**
     * Keep this in step with the support builder above: the two must use the same method
     * descriptor and callbacks, since generateTransformer adds both under one flag.
     */
    private SensorGroup<MethodSensor> generateOnPageChangeListenerAndroidxSensors(final ClassResolver classResolver) {
        final MethodInfo methodInfo = new MethodInfo("onPageSelected", "(I)V", Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, null, new ArrayList<>());

        return new SensorGroupImpl<MethodSensor>(
                classResolver.resolveClass(ON_PAGE_CHANGE_LISTENER_ANDROID_X),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                MethodSensorImpl.generateDefaultMethodTransformer(
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onPageSelected_enter",
                                                "(I)V"),
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onPageSelected_exit",
                                                "()V")
                                )
                        )
                }
        );
    }

    /**
     * Mirrors the support refresh builder; a change to a callback name or descriptor belongs in
     * both, so the two SwipeRefreshLayout variants behave alike.
     */
    private SensorGroup<MethodSensor> generateOnRefreshListenerAndroidxSensors(final ClassResolver classResolver) {
        final MethodInfo methodInfo = new MethodInfo("onRefresh", "()V", Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, null, new ArrayList<>());
        return new SensorGroupImpl<MethodSensor>(
                classResolver.resolveClass(ON_REFRESH_LISTENER_ANDROID_X),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                MethodSensorImpl.generateDefaultMethodTransformer(
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onRefresh_enter",
                                                "()V"),
                                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.Callback"), "onRefresh_exit",
                                                "()V")
                                )
                        )
                }
        );
    }

    /**
     * Holds the seven on/off choices read by generateTransformer. The constructor is private, so
     * instances come only from Builder.build or allSensorsActivated. All fields are final
     * booleans, which makes each instance immutable and directly serializable.
     */
    public static class Sensors implements Serializable {
        private final boolean onClickListener;
        private final boolean onItemClickListener;
        private final boolean onItemSelectedListener;
        private final boolean onMenuItemClickListener;
        private final boolean onPageChangeListener;
        private final boolean onRefreshListener;
        private final boolean onOptionsItemSelected;

        /**
         * All seven parameters are booleans, so the compiler cannot catch two swapped arguments;
         * the order here must match the call in Builder.build exactly.
         */
        private Sensors(boolean onClickListener, boolean onItemClickListener, boolean onItemSelectedListener, boolean onMenuItemClickListener, boolean onPageChangeListener, boolean onRefreshListener, boolean onOptionsItemSelected) {
            this.onClickListener = onClickListener;
            this.onItemClickListener = onItemClickListener;
            this.onItemSelectedListener = onItemSelectedListener;
            this.onMenuItemClickListener = onMenuItemClickListener;
            this.onPageChangeListener = onPageChangeListener;
            this.onRefreshListener = onRefreshListener;
            this.onOptionsItemSelected = onOptionsItemSelected;
        }

        /**
         * Sets all seven flags, which makes generateTransformer build all 9 groups.
         */
        public static Sensors allSensorsActivated() {
            return new Builder()
                    .withOnClickListener(true)
                    .withOnItemClickListener(true)
                    .withOnItemSelectedListener(true)
                    .withOnMenuItemClickListener(true)
                    .withOnPageChangeListener(true)
                    .withOnRefreshListener(true)
                    .withOnOptionsItemSelected(true)
                    .build();
        }

        /**
         * Every flag starts false, so new Builder().build() yields a Sensors for which
         * generateTransformer passes an empty sensor list.
         */
        public static class Builder {
            private boolean onClickListener = false;
            private boolean onItemClickListener = false;
            private boolean onItemSelectedListener = false;
            private boolean onMenuItemClickListener = false;
            private boolean onPageChangeListener = false;
            private boolean onRefreshListener = false;
            private boolean onOptionsItemSelected = false;

            /**
             * Each with method overwrites its flag and returns this for chaining; calling one
             * twice keeps the last value.
             */
            public Builder withOnClickListener(boolean onClickListener) {
                this.onClickListener = onClickListener;
                return this;
            }

            public Builder withOnItemClickListener(boolean onItemClickListener) {
                this.onItemClickListener = onItemClickListener;
                return this;
            }

            public Builder withOnItemSelectedListener(boolean onItemSelectedListener) {
                this.onItemSelectedListener = onItemSelectedListener;
                return this;
            }

            public Builder withOnMenuItemClickListener(boolean onMenuItemClickListener) {
                this.onMenuItemClickListener = onMenuItemClickListener;
                return this;
            }

            public Builder withOnPageChangeListener(boolean onPageChangeListener) {
                this.onPageChangeListener = onPageChangeListener;
                return this;
            }

            public Builder withOnRefreshListener(boolean onRefreshListener) {
                this.onRefreshListener = onRefreshListener;
                return this;
            }

            /**
             * Sets the flag that controls the Activity sensor rather than a listener interface.
             */
            public Builder withOnOptionsItemSelected(boolean onOptionsItemSelected) {
                this.onOptionsItemSelected = onOptionsItemSelected;
                return this;
            }

            /**
             * Copies the current flag values into a new Sensors; later setter calls on this
             * Builder do not affect instances already built, so the Builder can be reused.
             */
            public Sensors build() {
                return new Sensors(onClickListener, onItemClickListener, onItemSelectedListener, onMenuItemClickListener, onPageChangeListener, onRefreshListener, onOptionsItemSelected);
            }
        }
    }

}
