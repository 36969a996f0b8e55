// Stand-in of the host platform: creates instances of types named by class name.
package kd.bos.dataentity;

public final class TypesContainer {

    private TypesContainer() {
    }

    /** Creates an instance through the class's no-arg constructor. */
    public static Object createInstance(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = TypesContainer.class.getClassLoader();
            }
            return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + className, e);
        }
    }
}
