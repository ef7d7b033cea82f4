/*
 * JUnit tests of Reflection's Instantiator, Caster and Invoker, its assignability check and its
 * type descriptions. Each helper is built as an anonymous subclass with {}. Failure cases expect
 * the exception from construction itself, not from the later call, so mismatches are caught before
 * anything is created or invoked. Box and Overloads are small targets for constructor argument
 * typing and overload choice.
 */
package jp.quadevex.greflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReflectionTest {

	/**
	 * Its only constructor erases to Box(Object), which is why tests look it up with
	 * getConstructor(Object.class).
	 */
	public static class Box<T> {
		public final T content;
		public Box(T content){
			this.content = content;
		}
	}

	/**
	 * For h, String is more specific than CharSequence, which is more specific than Object. String
	 * implements both CharSequence and Serializable, and neither of those extends the other, so
	 * neither k overload is more specific.
	 */
	public static class Overloads {
		public String h(Object o){ return "Object"; }
		public String h(String s){ return "String"; }
		public String h(CharSequence s){ return "CharSequence"; }
		public String k(CharSequence s){ return "CharSequence"; }
		public String k(Serializable s){ return "Serializable"; }
	}

	private final Reflection reflection = new Reflection();

	/**
	 * Shared helper giving an ArrayList<String> made through an Instantiator rather than with new.
	 */
	private ArrayList<String> newStringList() throws Exception {
		return reflection.new Instantiator<ArrayList<String>>(new Param<ArrayList<String>>(){}){}.instantiate();
	}

	@Test
	public void instantiatorCreatesSubclassCarryingTypeArguments() throws Exception {
		ArrayList<String> list = newStringList();
		// The result is a subclass of ArrayList, not ArrayList itself. Its generic superclass
		// carries the String argument that erasure would otherwise lose.
		assertNotSame(ArrayList.class, list.getClass());
		assertEquals("java.util.ArrayList<java.lang.String>", list.getClass().getGenericSuperclass().getTypeName());

		// The Param<Integer>(16) argument is matched to a HashMap constructor. The test checks
		// only the recorded type arguments, where index 1 is Integer.
		HashMap<String, Integer> map = reflection.new Instantiator<HashMap<String, Integer>>(
			new Param<HashMap<String, Integer>>(){}, new Param<Integer>(16){}){}.instantiate();
		ParameterizedType mt = (ParameterizedType)map.getClass().getGenericSuperclass();
		assertEquals(HashMap.class, mt.getRawType());
		assertEquals(Integer.class, mt.getActualTypeArguments()[1]);

		// The constructor is given explicitly. Its Object parameter is T, so the String argument
		// is checked against T bound to String.
		Box<String> box = reflection.new Instantiator<Box<String>>(new Param<Box<String>>(){},
			Box.class.getConstructor(Object.class), new Param<String>("x"){}){}.instantiate();
		assertEquals("x", box.content);
		assertEquals(Box.class, box.getClass().getSuperclass());

		ArrayList<String[]> arrays = reflection.new Instantiator<ArrayList<String[]>>(new Param<ArrayList<String[]>>(){}){}.instantiate();
		assertEquals("java.util.ArrayList<java.lang.String[]>", arrays.getClass().getGenericSuperclass().getTypeName());
	}

	@Test
	public void instantiatorRefusesMismatches() throws Exception {
		try {
			// An Integer argument where T is String is refused.
			reflection.new Instantiator<Box<String>>(new Param<Box<String>>(){},
				Box.class.getConstructor(Object.class), new Param<Integer>(1){}){};
			fail("wrong argument type");
		} catch (TypeViolationException expected){
		}
		try {
			// ArrayList<String> does not fit the declared List<Integer> result.
			reflection.new Instantiator<List<Integer>>(new Param<ArrayList<String>>(){}){};
			fail("result type does not fit");
		} catch (TypeViolationException expected){
		}
		try {
			// ArrayList has no constructor taking a String, so this is a missing constructor
			// rather than a type violation.
			reflection.new Instantiator<ArrayList<String>>(new Param<ArrayList<String>>(){}, new Param<String>("x"){}){};
			fail("no fitting constructor");
		} catch (NoSuchMethodException expected){
		}
	}

	@Test
	public void mostSpecificConstructorIsChosenAndUngenericClassComesBackAsItself() throws Exception {
		// StringBuilder is neither generic nor extendable (it is final), and the test expects its
		// exact class back.
		StringBuilder sb = reflection.new Instantiator<StringBuilder>(
			new Param<StringBuilder>(){}, new Param<String>("plain"){}){}.instantiate();
		assertSame(StringBuilder.class, sb.getClass());
		assertEquals("plain", sb.toString());
	}

	@Test
	public void casterChecksGenericTarget() throws Exception {
		ArrayList<String> list = newStringList();
		assertSame(list, reflection.new Caster<List<String>>(list){}.cast());
		assertSame(list, reflection.new Caster<Collection<String>>(list){}.cast());
		try {
			// The list's String argument does not match Integer, although both have the same raw
			// type.
			reflection.new Caster<List<Integer>>(list){};
			fail("List<Integer>");
		} catch (TypeViolationException expected){
		}
		try {
			// A null value is refused when the Caster is built.
			reflection.new Caster<List<String>>(null){};
			fail("null");
		} catch (NullPointerException expected){
		}
	}

	@Test
	public void invokerCallsInstanceAndStaticMethods() throws Exception {
		List<String> list = reflection.new Caster<List<String>>(newStringList()){}.cast();
		Param<List<String>> receiver = new Param<List<String>>(list){};
		assertTrue(reflection.new Invoker<Boolean>(receiver, "add", new Param<String>("a"){}){}.invoke());
		// The same call, but with the Method given instead of a name.
		assertEquals(Integer.valueOf(1), reflection.new Invoker<Integer>(receiver, List.class.getMethod("size")){}.invoke());

		// A Param with no value, typed by the Collections class, serves as the receiver for a
		// static method.
		List<String> single = reflection.new Invoker<List<String>>(new Param<Collections>(){},
			"singletonList", new Param<String>("s"){}){}.invoke();
		assertEquals(Collections.singletonList("s"), single);

		// Both receiver and argument are UngenericParam rather than an anonymous Param subclass.
		assertEquals("ab", reflection.new Invoker<String>(new UngenericParam("a"), "concat", new UngenericParam("b")){}.invoke());
	}

	@Test
	public void invokerRefusesMismatchesBeforeTheCall() throws Exception {
		List<String> list = new ArrayList<String>();
		Param<List<String>> receiver = new Param<List<String>>(list){};
		try {
			reflection.new Invoker<Boolean>(receiver, "add", new Param<Integer>(1){}){};
			fail("wrong argument type");
		} catch (TypeViolationException expected){
		}
		try {
			// size takes no parameters, so one extra argument is refused by count.
			reflection.new Invoker<Integer>(receiver, List.class.getMethod("size"), new Param<String>("x"){}){};
			fail("wrong argument count");
		} catch (IllegalArgumentException expected){
		}
		try {
			// size returns int, which does not fit the declared String result.
			reflection.new Invoker<String>(receiver, "size"){};
			fail("return type does not fit");
		} catch (TypeViolationException expected){
		}
		// Shows that the refused add above never reached the list.
		assertTrue(list.isEmpty());
		try {
			// get(5) passes every check but fails inside an empty list. The exception comes back
			// wrapped as the cause of an InvocationTargetException.
			reflection.new Invoker<String>(receiver, "get", new Param<Integer>(5){}){}.invoke();
			fail("exception inside the call");
		} catch (InvocationTargetException expected){
			assertTrue(expected.getCause() instanceof IndexOutOfBoundsException);
		}
	}

	@Test
	public void invokerChoosesMostSpecificOverloadAndRefusesUnrelatedOnes() throws Exception {
		Param<Overloads> receiver = new Param<Overloads>(new Overloads()){};
		assertEquals("String", reflection.new Invoker<String>(receiver, "h", new Param<String>("x"){}){}.invoke());
		try {
			// Both k overloads accept a String and neither is more specific, so the call is
			// refused.
			reflection.new Invoker<String>(receiver, "k", new Param<String>("x"){}){};
			fail("unrelated overloads");
		} catch (TypeViolationException expected){
			assertTrue(expected.getMessage().contains("is matched"));
		}
	}

	@Test
	public void isAssignableFromToComparesTypeArguments() throws Exception {
		assertTrue(reflection.isAssignableFromTo(new Param<ArrayList<String>>(){}, new Param<List<String>>(){}));
		// Type arguments are invariant: a String list is not a List<Object>.
		assertFalse(reflection.isAssignableFromTo(new Param<ArrayList<String>>(){}, new Param<List<Object>>(){}));
		// Primitive widening from int to long does not carry over to their array types.
		assertFalse(reflection.isAssignableFromTo(new Param<int[]>(){}, new Param<long[]>(){}));
		// No boxing between array types either.
		assertFalse(reflection.isAssignableFromTo(new Param<Integer[]>(){}, new Param<int[]>(){}));
	}

	@Test
	public void typeDescriptionShowsNestedArguments() throws Exception {
		// Names are simple names, with no spaces after commas, and nesting is written in full.
		assertEquals("Map<String,List<Integer>>", reflection.getTypeDescriptionFor(new Param<Map<String, List<Integer>>>(){}));
	}
}
