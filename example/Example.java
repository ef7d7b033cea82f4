/*
 * Shows the library's flow on one list. An Instantiator makes an ArrayList<String>, and the
 * program prints its class and generic superclass. A Caster turns it into List<String>, and two
 * Invokers then call add and size through one Param that wraps that list.
 */
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.greflect.Param;
import jp.quadevex.greflect.Reflection;

/**
 * A caller's use of the library: creates an ArrayList<String>, casts it to List<String>, and
 * calls add and size on it.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Reflection reflection = new Reflection();

		// The trailing {} makes an anonymous subclass, whose generic superclass keeps the type
		// argument readable at runtime.
		ArrayList<String> created = reflection.new Instantiator<ArrayList<String>>(
			new Param<ArrayList<String>>(){}){}.instantiate();
		System.out.println("created: " + created.getClass().getName() + " extends " +
			created.getClass().getGenericSuperclass());

		List<String> list = reflection.new Caster<List<String>>(created){}.cast();
		Param<List<String>> receiver = new Param<List<String>>(list){};

		Boolean added = reflection.new Invoker<Boolean>(receiver, "add", new Param<String>("hello"){}){}.invoke();
		System.out.println("add(\"hello\") returned " + added);

		Integer size = reflection.new Invoker<Integer>(receiver, "size"){}.invoke();
		System.out.println("size() returned " + size + ", list is " + list);
	}
}
