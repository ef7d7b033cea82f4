/*
 * Builds, at run time, a public final subclass of a generic class. Its only constructor forwards
 * to a chosen superclass constructor, and its class file carries a caller-supplied generic
 * Signature attribute, so reflection on the new class reports fixed type arguments.
 * generateClassAndGetConstructorFor registers the constructor and signature under a fresh name in
 * a lock-guarded map, then asks loadClass for that name. When the parent loader cannot supply the
 * name, findClass reads the entry back, has createUngenericClassGen assemble the class with BCEL,
 * and defines the bytes. The caller then gets the matching constructor. makeTypeForClass and
 * makeLoadInstruction translate reflection classes into BCEL types and load instructions.
 */
package jp.quadevex.greflect.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import jp.quadevex.greflect.TypeViolationException;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Signature;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LoadInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.Type;

public class BytecodeGeneratorClassLoader extends ClassLoader {
    /**
     * Empty interface list handed to ClassGen, so generated classes declare no interfaces of their
     * own.
     */
    private static final String[] NULL_STRINGS
            = new String[0];
    /**
     * Package that findClass checks first; any name outside it is refused before the map is
     * consulted.
     */
    private static final String BYTECODE_CLASSNAME_PACKAGE
            = "jp.quadevex.greflect.generated.";
    /**
     * Each generated name is this prefix plus the current classId, so the first call produces the
     * name ending Ungeneric$$101.
     */
    private static final String BYTECODE_CLASSNAME_PREFIX
            = BYTECODE_CLASSNAME_PACKAGE + "Ungeneric$$";
    private static final int BYTECODE_MODIFIER
            = Modifier.PUBLIC | Modifier.FINAL;
    /**
     * Class files are written in the Java 5 format, the first class file version to define the
     * Signature attribute.
     */
    private static final short BYTECODE_VERSION_MAJOR
            = org.apache.bcel.Constants.MAJOR_1_5;
    private static final short BYTECODE_VERSION_MINOR
            = org.apache.bcel.Constants.MINOR_1_5;
    /**
     * This name goes into the constant pool so the JVM reads the attribute as a generic signature.
     */
    private static final String ATTRIBUTE_NAME_SIGNATURE
        = "Signature";
    /**
     * Only the initial capacity of the output buffer; ByteArrayOutputStream grows past it as
     * needed.
     */
    private static final int BYTEBUF_SIZE = 1024;

    /**
     * Everything findClass needs to build one generated class: the superclass constructor to
     * forward to and the signature string to attach.
     */
    class LoaderEntry {
        Constructor<?> superConstructor = null;
        String classSignature = null;
    }

    /**
     * Guards classId and classesByName, so concurrent callers get distinct names and findClass
     * sees complete entries.
     */
    private final Object lock = new Object();
    /**
     * Next number appended to the name prefix; it starts at 101 and grows by one per generated
     * class.
     */
    private int classId = 101;
    /**
     * Generated class names mapped to their entries; findClass builds a class only for a name
     * registered here.
     */
    private Map<String, LoaderEntry> classesByName
            = new HashMap<String, LoaderEntry>();

    /**
     * Create loader with the system classloader as a parent classloader.
     * <p>
     * The classloader try to delegate the loading to parent classloder
     * and if the parent loader fails,
     *  BytecodeGeneratorClassLoader loads bytecode.
     * Note that the classes loaded  by BytecodeGeneratorClassLoader
     * does not join the package of the class loaded by parent classloader.
     * 
     */
    public BytecodeGeneratorClassLoader() {}

    /**
     * Create loader.
     * 
     * @param deferTo the classloader to deleigate type resolution.
     *                (null means the bootstrap classloader.)
     * 
     * @see ClassLoader
     */
    public BytecodeGeneratorClassLoader(ClassLoader deferTo) {
        super(deferTo);
    }

    /**
     * Returns a constructor with super_cst's parameter types on a freshly generated subclass of
     * super_cst's declaring class, whose class signature is class_signature. Every call for a
     * generic class produces a new class, even when the arguments repeat.
     */
    public Constructor<?> generateClassAndGetConstructorFor(
        Constructor<?> super_cst,
        String class_signature)
            throws TypeViolationException, SecurityException,
                    ClassNotFoundException {
        // A non-generic declaring class has no type arguments to fix, so the given constructor is
        // returned unchanged and no class is generated.
        if (super_cst.getDeclaringClass().getTypeParameters().length == 0) {
            return super_cst;
        }

        String clsname;
        // Allocating the name and registering the entry under one lock means no two callers get
        // the same id, and no name is visible without its entry.
        synchronized (lock) {
            clsname = BYTECODE_CLASSNAME_PREFIX + classId;
            ++classId;

            LoaderEntry e = new LoaderEntry();
            e.classSignature = class_signature;
            e.superConstructor = super_cst;
            classesByName.put(clsname, e);
        }

        // Loading goes through normal parent delegation; when the parent cannot supply this name,
        // findClass builds it. The true argument asks for the class to be linked.
        Class<?> cls = loadClass(clsname, true);
        try {
            // The generated constructor has exactly the super constructor's parameter types, so
            // this lookup finds it; a miss is rethrown as TypeViolationException.
            return cls.getConstructor(
                    super_cst.getParameterTypes());
        } catch (NoSuchMethodException ex) {
            throw new TypeViolationException(
                    ex,
                    "The constructor of the generated class is not found. "
                    + "Report it as a bug.");
        }
    }

    @Override
    protected Class<?> findClass(String class_name)
                                    throws ClassNotFoundException {
        // Only names in the generated package are built here; a null or foreign name fails at
        // once.
        if ((class_name == null)
                || !class_name.startsWith(BYTECODE_CLASSNAME_PACKAGE)) {
            throw new ClassNotFoundException(
                    "The BytecodeGeneratorClassLoader cannot load "
                    + "the class '" + class_name + "'. "
                    + "Revise ClassLoader setting.");
        }

        Constructor<?> scst;
        String clsSignature;
        // The entry's fields are copied out under the lock, so the slower bytecode generation runs
        // without holding it.
        synchronized (lock) {
            LoaderEntry e = classesByName.get(class_name);
            if (e == null) {
                throw new ClassNotFoundException(
                        "The generated class '" + class_name + "' is not found. "
                        + "Report it as a bug.");
            }
            scst = e.superConstructor;
            clsSignature = e.classSignature;
        }

        try {
            ByteArrayOutputStream bos = null;
            // Builds the class model, serialises it to bytes and defines the class. The stream is
            // closed in finally even when generation or dumping throws.
            try {
                ClassGen clsgen = createUngenericClassGen(
                        class_name, scst, clsSignature);
                bos = new ByteArrayOutputStream(BYTEBUF_SIZE);
                clsgen.getJavaClass().dump(bos);

                byte[] bytecode = bos.toByteArray();
                return defineClass(
                    class_name, bytecode, 0, bytecode.length);
            } finally {
                if (bos != null) {
                    bos.close();
                }
            }
        } catch (TypeViolationException ex) {
            // something bug in greflect
            throw new ClassNotFoundException(
                "Loading generated class '" + class_name + "' fails to type violstion. "
                + "Report it as a bug."
                , ex);
        } catch (IOException ex) {
            // findClass may throw only ClassNotFoundException, so I/O failures, like type
            // violations above, are wrapped with their cause kept.
            throw new ClassNotFoundException(
                "Loading generated class '" + class_name + "' fails to I/O. "
                + "Report it as a bug."
                , ex);
        }
    }

    /**
     * Converts a reflection class to a BCEL type: it counts and strips array dimensions, maps the
     * element class, then re-applies the dimensions. For int[][] the loop ends with dim 2 and c as
     * int, giving ArrayType(INT, 2). For String it gives ObjectType("java.lang.String").
     */
    static private Type makeTypeForClass(Class<?> cls)
            throws TypeViolationException {
        Type type;

        int dim = 0;
        Class<?> c = cls;
        for(; c.isArray(); c = c.getComponentType()) {
            ++dim;
        }

        // Each of the nine primitive classes, void included, has its own BasicType; the final else
        // is reached only by a primitive not listed.
        if (c.isPrimitive()) {
            if        (c.equals(Integer.TYPE)) {
                type = BasicType.INT;
            } else if (c.equals(Boolean.TYPE)) {
                type = BasicType.BOOLEAN;
            } else if (c.equals(Byte.TYPE)) {
                type = BasicType.BYTE;
            } else if (c.equals(Double.TYPE)) {
                type = BasicType.DOUBLE;
            } else if (c.equals(Long.TYPE)) {
                type = BasicType.LONG;
            } else if (c.equals(Float.TYPE)) {
                type = BasicType.FLOAT;
            } else if (c.equals(Character.TYPE)) {
                type = BasicType.CHAR;
            } else if (c.equals(Short.TYPE)) {
                type = BasicType.SHORT;
            } else if (c.equals(Void.TYPE)) {
                type = BasicType.VOID;
            } else {
                throw new TypeViolationException(
                        "The primitive type ''{0}'' is unknown. "
                        + "Report it as a bug.",
                        cls);
            }
        } else {
            type = new ObjectType(c.getName());
        }

        if (dim == 0) {
            return type;
        } else {
            return new ArrayType(type, dim);
        }
    }

    /**
     * Picks the load instruction for a constructor argument of class c stored in local slot ix.
     * The JVM holds boolean, byte, char and short locals as int values, so they share ILOAD with
     * int. long, double and float get their own loads, and every reference type uses ALOAD. void
     * cannot be a parameter type and is rejected.
     */
    private static LoadInstruction makeLoadInstruction(
            Class<?> c,
            int ix) throws TypeViolationException {
        if (c.isPrimitive()) {
            if (c.equals(Integer.TYPE)) {
                return new ILOAD(ix);
            } else if (c.equals(Boolean.TYPE)) {
                return new ILOAD(ix);
            } else if (c.equals(Byte.TYPE)) {
                return new ILOAD(ix);
            } else if (c.equals(Double.TYPE)) {
                return new DLOAD(ix);
            } else if (c.equals(Long.TYPE)) {
                return new LLOAD(ix);
            } else if (c.equals(Float.TYPE)) {
                return new FLOAD(ix);
            } else if (c.equals(Character.TYPE)) {
                return new ILOAD(ix);
            } else if (c.equals(Short.TYPE)) {
                return new ILOAD(ix);
            } else if (c.equals(Void.TYPE)) {
                throw new TypeViolationException(
                        "No load instruction for ''{0}'' exists. "
                        + "Report it as a bug.",
                        c);
            } else {
                throw new TypeViolationException(
                        "The primitive type ''{0}'' is unknown. "
                        + "Report it as a bug.",
                        c);
            }
        } else {
            return new ALOAD(ix);
        }
    }

    /**
     * Builds, but does not define, the BCEL model of a public final class named clsname. The class
     * extends cst's declaring class, carries clsSignature as its Signature attribute, and declares
     * one public constructor with cst's parameter types that passes every argument on to cst.
     */
    static ClassGen createUngenericClassGen(
        String clsname,
        Constructor<?> cst,
        String clsSignature)
                throws TypeViolationException {
        Class<?> cls = cst.getDeclaringClass();
        Class<?>[] params = cst.getParameterTypes();

        // A class cannot extend an interface, so an interface as the declaring class is refused.
        if (cls.isInterface()) {
            throw new TypeViolationException(
                "The type ''{0}'' is a Interface. Revise the type variable.",
                cls);
        }

        // The superclass is the declaring class; the null argument leaves the source file name
        // unset.
        ClassGen clsgen = new ClassGen(
                clsname, cls.getName(), null, BYTECODE_MODIFIER, NULL_STRINGS);

        clsgen.setMajor(BYTECODE_VERSION_MAJOR);
        clsgen.setMinor(BYTECODE_VERSION_MINOR);

        // add the signature as an attribute
        ConstantPoolGen cpg = clsgen.getConstantPool();
        int signNameIndex = cpg.addUtf8(ATTRIBUTE_NAME_SIGNATURE);
        int signValueIndex = cpg.addUtf8(clsSignature);
        // The 2 is the attribute's byte length, since a Signature attribute body is a single
        // two-byte constant pool index, here signValueIndex.
        clsgen.addAttribute(new Signature(
                        signNameIndex,
                        2, signValueIndex,
                        cpg.getConstantPool()));

        InstructionList il = new InstructionList();

        // Parameter types are converted once and shared by the constructor descriptor and the
        // invokespecial. The names param0, param1 and so on only label the locals, and filling the
        // arrays back to front changes nothing.
        Type[] types  = new Type[params.length];
        String[] paramnames = new String[params.length];
        for (int i=params.length; --i>=0;) {
            types[i] = makeTypeForClass(params[i]);
            paramnames[i] = "param" + i;
        }

        MethodGen mg = new MethodGen(
                        Modifier.PUBLIC,
                        Type.VOID,
                        types,
                        paramnames, "<init>", clsname, il, clsgen.getConstantPool());
        InstructionFactory factory = new InstructionFactory(clsgen);

        // Slot 0 holds the new instance, and it must be pushed first as the receiver of the super
        // constructor call.
        il.append(new ALOAD(0));

        // create call to the super class constructor
        int slot =  1; // local variable slot; slot 0 holds this
        // Arguments are pushed in declaration order while slot advances by each argument's width.
        // For (int, long, String) this emits ILOAD 1, LLOAD 2, ALOAD 4, because the long fills
        // slots 2 and 3.
        for (int j=0 ; j<params.length; j++) {
            il.append(makeLoadInstruction(params[j], slot));

            if (params[j].equals(Double.TYPE)
                    || params[j].equals(Long.TYPE)) {
                slot += 2; // Double and Long occupy two memory slot...
            } else {
                ++slot;
            }
        }
        // invokespecial on the superclass's <init> with the same argument types binds to exactly
        // the constructor cst, since a descriptor names a single constructor.
        il.append(factory.createInvoke(
                        cls.getName(),
                        "<init>", // name
                        Type.VOID, // return type
                        types,     // argument types
                        Constants.INVOKESPECIAL));
        il.append(new RETURN());

        mg.setMaxStack();  // caluculate max stack size
        // The method is taken from the list here, so every instruction must be appended before
        // this point.
        clsgen.addMethod(mg.getMethod());
        // After getMethod the instruction list is no longer needed and is released.
        il.dispose();

        return clsgen;
    }
}
