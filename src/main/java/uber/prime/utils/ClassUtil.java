package uber.prime.utils;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Reflection helpers: proxies, annotations, methods, fields and type tests.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * Marks the constructor that reflection uses to create instances.
     */
    @Target(ElementType.CONSTRUCTOR)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NewInstanceConstructor {
    }

    /**
     * Marks a method that is called by reflection, so that it is not taken for unused.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface InvokedByReflection {
    }

    /**
     * Receives the calls made on a proxy built by {@link ClassUtil#createProxy(Class, UberProxyInvoker)}.
     */
    public interface UberProxyInvoker {
        /**
         * Handle one call on the proxy.
         *
         * @param proxy
         *            the proxy the call was made on.
         * @param method
         *            the interface method called.
         * @param args
         *            the arguments, null when the method has none.
         * @return the result of the call.
         * @throws Throwable
         *             the failure of the call.
         */
        Object invoke(Object proxy, Method method, Object[] args) throws Throwable;
    }

    /**
     * An invoker that prints each call on stdout and then makes it on a target object.
     */
    public static class StdoutInvoker implements UberProxyInvoker {
        private final Object target;

        /**
         * @param target
         *            the object that receives the calls.
         */
        public StdoutInvoker(final Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // The call is printed before it is made, so a failing call is still logged. Args are
            // null for a method with no parameters, hence "[]".
            SystemUtil.println("%s%s", ClassUtil.toString(method), args == null ? "[]" : Arrays.toString(args));
            try {
                // The target must implement the interface that declares the method; otherwise
                // invoke throws IllegalArgumentException.
                return method.invoke(this.target, args);
            }
            catch (final InvocationTargetException e) {
                // The proxy's caller gets the target's own exception.
                throw e.getCause();
            }
        }
    }

    /**
     * A failed reflective operation.
     */
    public static class ClassUtilException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * @param cause
         *            the failure.
         * @param format
         *            the message format.
         * @param args
         *            the format arguments.
         */
        public ClassUtilException(final Throwable cause, final String format, final Object... args) {
            super(TextUtil.format(format, args), cause);
        }
    }

    /**
     * A field found by {@link ClassUtil#getDeclaredField(Object, String)}.
     */
    public static final class UberField {
        private final Field field;

        UberField(final Field field) {
            this.field = field;
        }

        /**
         * @param accessible
         *            whether language access checks are suppressed.
         */
        public void setAccessible(final boolean accessible) {
            // Under module rules this can throw InaccessibleObjectException for classes in
            // packages that are not opened.
            this.field.setAccessible(accessible);
        }

        /**
         * Read the field.
         *
         * @param target
         *            the object holding the field.
         * @return the value.
         * @throws ClassUtilException
         *             when the field cannot be read.
         */
        public Object getValue(final Object target) throws ClassUtilException {
            try {
                // For a static field, the target is ignored.
                return this.field.get(target);
            }
            catch (final IllegalAccessException | IllegalArgumentException e) {
                throw new ClassUtilException(e, "Unable to read field %s", this.field);
            }
        }

        /**
         * Write the field, final fields included once accessible.
         *
         * @param target
         *            the object holding the field.
         * @param value
         *            the new value.
         * @throws ClassUtilException
         *             when the field cannot be written.
         */
        public void setValue(final Object target, final Object value) throws ClassUtilException {
            try {
                // Final instance fields become writable once accessible, but a static final field
                // still throws IllegalAccessException.
                this.field.set(target, value);
            }
            catch (final IllegalAccessException | IllegalArgumentException e) {
                throw new ClassUtilException(e, "Unable to write field %s", this.field);
            }
        }
    }

    /**
     * The handler of the proxies this class builds; it hands each call to its invoker.
     */
    private static final class UberInvocationHandler implements InvocationHandler {
        private final UberProxyInvoker invoker;

        UberInvocationHandler(final UberProxyInvoker invoker) {
            this.invoker = invoker;
        }

        UberProxyInvoker getInvoker() {
            return this.invoker;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // The proxy also routes equals, hashCode and toString here. A checked exception that
            // the interface method does not declare reaches the caller wrapped in
            // UndeclaredThrowableException.
            return this.invoker.invoke(proxy, method, args);
        }
    }

    /**
     * Build a {@link Proxy} of an interface whose calls go to an invoker. The proxy's handler
     * declares {@code getInvoker()}, which returns that invoker.
     *
     * @param type
     *            the interface.
     * @param invoker
     *            the receiver of the calls.
     * @return the proxy.
     */
    public static <T> T createProxy(final Class<T> type, final UberProxyInvoker invoker) {
        // The type must be an interface, or newProxyInstance throws IllegalArgumentException. A
        // null result for a primitive return type makes the proxy throw NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new UberInvocationHandler(invoker)));
    }

    /**
     * An annotation present on a class (inherited ones included).
     *
     * @param type
     *            the class.
     * @param annotationType
     *            the annotation.
     * @return the annotation, or null.
     */
    public static <A extends Annotation> A getAnnotation(final Class<?> type, final Class<A> annotationType) {
        // Inherited annotations come only from superclasses, and only for @Inherited types, never
        // from interfaces.
        return type.getAnnotation(annotationType);
    }

    /**
     * An annotation of a class, its superclasses or any interface they extend or implement.
     *
     * @param type
     *            the class.
     * @param annotationType
     *            the annotation.
     * @return the first annotation found, or null.
     */
    public static <A extends Annotation> A getAnnotationInTree(final Class<?> type, final Class<A> annotationType) {
        // Recursion ends at null: Object and every interface have no superclass.
        if (type == null) {
            return null;
        }
        A annotation = type.getAnnotation(annotationType);
        if (annotation != null) {
            return annotation;
        }
        // The search order is the class itself, then its interfaces depth-first in declaration
        // order, then its superclass. The first match wins.
        for (final Class<?> iface : type.getInterfaces()) {
            annotation = getAnnotationInTree(iface, annotationType);
            if (annotation != null) {
                return annotation;
            }
        }
        return getAnnotationInTree(type.getSuperclass(), annotationType);
    }

    /**
     * The public methods of a class, inherited ones and those of its interfaces included.
     *
     * @param type
     *            the class.
     * @return the methods.
     */
    public static Collection<Method> getAllMethods(final Class<?> type) {
        // The result is copied into a fresh list the caller may change. getMethods gives no
        // defined order.
        return new ArrayList<>(Arrays.asList(type.getMethods()));
    }

    /**
     * The public methods of a class with a given name.
     *
     * @param type
     *            the class.
     * @param name
     *            the method name.
     * @return the methods, empty when none has that name.
     */
    public static Collection<Method> getAllMethods(final Class<?> type, final String name) {
        // All overloads with that name are returned.
        return getAllMethods(type).stream().filter(m -> m.getName().equals(name)).collect(Collectors.toList());
    }

    /**
     * The public methods of an object's class with a given name.
     *
     * @param instance
     *            the object.
     * @param name
     *            the method name.
     * @return the methods, empty when none has that name.
     */
    public static Collection<Method> getAllMethods(final Object instance, final String name) {
        return getAllMethods(instance.getClass(), name);
    }

    /**
     * The public methods of a class that carry an annotation.
     *
     * @param type
     *            the class.
     * @param annotationType
     *            the annotation.
     * @return the methods.
     */
    public static Iterable<Method> getAllMethodsByAnnotation(final Class<?> type, final Class<? extends Annotation> annotationType) {
        // Method annotations are not inherited from overridden methods, and only RUNTIME-retained
        // ones are seen.
        return getAllMethods(type).stream().filter(m -> m.isAnnotationPresent(annotationType)).collect(Collectors.toList());
    }

    /**
     * A public method by its signature.
     *
     * @param type
     *            the class.
     * @param name
     *            the method name.
     * @param parameterTypes
     *            the parameter types.
     * @return the method.
     * @throws ClassUtilException
     *             when there is no such method.
     */
    public static Method getMethod(final Class<?> type, final String name, final Class<?>[] parameterTypes) throws ClassUtilException {
        try {
            // The parameter types must match exactly. There is no widening or boxing, so int.class
            // and Integer.class differ.
            return type.getMethod(name, parameterTypes);
        }
        catch (final NoSuchMethodException e) {
            throw new ClassUtilException(e, "%s has no method %s%s", type, name, Arrays.toString(parameterTypes));
        }
    }

    /**
     * A public method without parameters.
     *
     * @param type
     *            the class.
     * @param name
     *            the method name.
     * @return the method, or null when there is none.
     */
    public static Method getMethodNoException(final Class<?> type, final String name) {
        try {
            return type.getMethod(name);
        }
        catch (final NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * A method without parameters declared by the class itself, whatever its access.
     *
     * @param type
     *            the class.
     * @param name
     *            the method name.
     * @return the method, or null when there is none.
     */
    public static Method getDeclaredMethodNoException(final Class<?> type, final String name) {
        try {
            // Unlike getMethod, this finds private methods but no inherited ones.
            return type.getDeclaredMethod(name);
        }
        catch (final NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Call a method. A failure, the method's own exception included (as an
     * {@link InvocationTargetException} cause), is wrapped.
     *
     * @param method
     *            the method.
     * @param target
     *            the object, null for a static method.
     * @param args
     *            the arguments.
     * @return the result.
     * @throws ClassUtilException
     *             when the call fails.
     */
    public static Object invokeMethod(final Method method, final Object target, final Object... args) throws ClassUtilException {
        try {
            // Arguments are unboxed by invoke. A private method throws IllegalAccessException
            // unless made accessible first. The method's own exception is the cause of the
            // InvocationTargetException that is the cause here.
            return method.invoke(target, args);
        }
        catch (final IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new ClassUtilException(e, "Unable to invoke %s", toString(method));
        }
    }

    /**
     * A field of an object's class or of one of its superclasses, whatever its access.
     *
     * @param instance
     *            the object.
     * @param name
     *            the field name.
     * @return the field, or null when no class in the hierarchy declares it.
     */
    public static UberField getDeclaredField(final Object instance, final String name) {
        // Only superclasses are walked, not interfaces, so interface constants are not found. A
        // subclass field hides a same-named superclass field.
        for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
            try {
                return new UberField(type.getDeclaredField(name));
            }
            catch (final NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /**
     * A resource found relative to a class.
     *
     * @param type
     *            the class.
     * @param name
     *            the resource name.
     * @return the resource, or null.
     */
    public static URL getResource(final Class<?> type, final String name) {
        // A name without a leading "/" is relative to the class's package; with it, the name is
        // taken from the class path root.
        return type.getResource(name);
    }

    /**
     * @param type
     *            the class.
     * @return whether it is abstract (interfaces included).
     */
    public static boolean isAbstract(final Class<?> type) {
        // Modifier.isAbstract is also true for primitive types such as int.class.
        return Modifier.isAbstract(type.getModifiers());
    }

    /**
     * @param type
     *            the class.
     * @return whether it is an interface.
     */
    public static boolean isInterface(final Class<?> type) {
        return type.isInterface();
    }

    /**
     * @param type
     *            the class.
     * @return whether it is an enum.
     */
    public static boolean isEnum(final Class<?> type) {
        return type.isEnum();
    }

    /**
     * Whether a type is a simple value: a primitive, String, a boxed number, Boolean, Character or
     * a date (Date, Calendar, XMLGregorianCalendar). Enums are not values.
     *
     * @param type
     *            the class.
     * @return whether it is a value class.
     */
    public static boolean isValueClass(final Class<?> type) {
        // Any Number or Date subclass counts, e.g. BigDecimal or java.sql.Timestamp. void.class
        // counts too, because isPrimitive is true for it.
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
                || type == Character.class || Date.class.isAssignableFrom(type) || Calendar.class.isAssignableFrom(type)
                || XMLGregorianCalendar.class.isAssignableFrom(type);
    }

    /**
     * @param type
     *            the class.
     * @return whether it is long or Long.
     */
    public static boolean isLongType(final Class<?> type) {
        return type == long.class || type == Long.class;
    }

    /**
     * @param type
     *            the class.
     * @return whether it is int or Integer.
     */
    public static boolean isIntegerType(final Class<?> type) {
        return type == int.class || type == Integer.class;
    }

    /**
     * @param type
     *            the class.
     * @return whether it is boolean or Boolean.
     */
    public static boolean isBooleanType(final Class<?> type) {
        return type == boolean.class || type == Boolean.class;
    }

    /**
     * @param method
     *            the method.
     * @return whether it is an interface's default method.
     */
    public static boolean isDefault(final Method method) {
        return method.isDefault();
    }

    /**
     * @param type
     *            the class.
     * @param target
     *            the class or interface to test against.
     * @return whether a value of type can be assigned to target.
     */
    public static boolean isAssignable(final Class<?> type, final Class<?> target) {
        // Note the order: this tests target.isAssignableFrom(type). There is no boxing, so
        // int.class is not assignable to Integer.class.
        return target.isAssignableFrom(type);
    }

    /**
     * @param type
     *            the class.
     * @param target
     *            the class or interface to test against.
     * @return whether type is target, or extends or implements it.
     */
    public static boolean isInstanceOf(final Class<?> type, final Class<?> target) {
        return target.isAssignableFrom(type);
    }

    /**
     * @param type
     *            the class.
     * @param annotationType
     *            the annotation.
     * @return whether the class carries the annotation.
     */
    public static boolean isAnnotationSupported(final Class<?> type, final Class<? extends Annotation> annotationType) {
        // Annotations inherited from superclasses through @Inherited count.
        return type.isAnnotationPresent(annotationType);
    }

    /**
     * A short text of a method: {@code Class.name(ParamType, ...)}.
     *
     * @param method
     *            the method.
     * @return the text.
     */
    public static String toString(final Method method) {
        final List<String> params = new ArrayList<>();
        for (final Class<?> type : method.getParameterTypes()) {
            params.add(type.getSimpleName());
        }
        // The return type and packages are left out, so same-named classes from different packages
        // print alike. Array parameters print as "String[]".
        return method.getDeclaringClass().getSimpleName() + "." + method.getName() + "(" + String.join(", ", params) + ")";
    }
}
