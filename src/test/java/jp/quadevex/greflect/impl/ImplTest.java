/*
 * Tests the impl scope builders and the type-signature writer on one real generic type. That type
 * is read from the field sample, so Map<String, List<Integer>> keeps its arguments under
 * reflection.
 */
package jp.quadevex.greflect.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import jp.quadevex.greflect.TypeViolationException;

import org.junit.Test;

public class ImplTest {

    Map<String, List<Integer>> sample;

    private Type sampleType() throws Exception {
        return ImplTest.class.getDeclaredField("sample").getGenericType();
    }

    @Test
    public void mergedScopeBindsVariablesOfNestedArguments() throws Exception {
        // A single merge is expected to bind variables of nested arguments as well: Map's first
        // parameter to String and List's parameter to Integer.
        TypeVarScope scope = ExtractingTypeVarScope.makeMergedScope(sampleType(), TypeVarScope.NULL);
        assertEquals(String.class, scope.resolveTypeVariable(Map.class.getTypeParameters()[0]).getType());
        assertEquals(Integer.class, scope.resolveTypeVariable(List.class.getTypeParameters()[0]).getType());
    }

    @Test
    public void chainBindsByPositionAndRefusesWrongCount() throws Exception {
        // Binds Map's parameters by position: the first to String and the second to Integer.
        TypeVarScope scope = ChainedTypeVarScope.chain(TypeVarScope.NULL, Map.class, new Type[]{String.class, Integer.class});
        assertEquals(String.class, scope.resolveTypeVariable(Map.class.getTypeParameters()[0]).getType());
        assertEquals(Integer.class, scope.resolveTypeVariable(Map.class.getTypeParameters()[1]).getType());
        try {
            // Map declares two parameters, so one argument is refused with TypeViolationException.
            ChainedTypeVarScope.chain(TypeVarScope.NULL, Map.class, new Type[]{String.class});
            fail("wrong count");
        } catch (TypeViolationException expected) {
        }
    }

    @Test
    public void typeSignatureIsWrittenForParameterizedType() throws Exception {
        // Each class appears as L, then its slash-separated name, then any arguments inside angle
        // brackets, closed by a semicolon.
        assertEquals("Ljava/util/Map<Ljava/lang/String;Ljava/util/List<Ljava/lang/Integer;>;>;",
                new DefaultTypeConversionStrategy().getTypeSignatureTo(sampleType(), TypeVarScope.NULL));
    }
}
