// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ClassFile;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.ParameterAnnotationsAttribute;

import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;

/** What changed between two versions of a class file: ANNOTATION, or ONLY_BODY when only method code did. */
class ClassChanges {

    static Set<ChangeType> compare(byte[] before, byte[] after) throws IOException {
        ClassFile a = read(before);
        ClassFile b = read(after);
        Set<ChangeType> result = EnumSet.noneOf(ChangeType.class);
        if (!annotations(a).equals(annotations(b))) {
            result.add(ChangeType.ANNOTATION);
        } else if (structure(a).equals(structure(b))) {
            result.add(ChangeType.ONLY_BODY);
        }
        return result;
    }

    private static ClassFile read(byte[] bytes) throws IOException {
        return new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    private static List<String> structure(ClassFile cf) {
        List<String> result = new ArrayList<String>();
        result.add(cf.getAccessFlags() + " " + cf.getSuperclass());
        List<String> interfaces = new ArrayList<String>();
        Collections.addAll(interfaces, cf.getInterfaces());
        Collections.sort(interfaces);
        result.add(interfaces.toString());
        List<String> members = new ArrayList<String>();
        for (FieldInfo f : cf.getFields()) {
            members.add("field " + f.getName() + " " + f.getDescriptor() + " " + f.getAccessFlags());
        }
        for (MethodInfo m : cf.getMethods()) {
            members.add("method " + m.getName() + " " + m.getDescriptor() + " " + m.getAccessFlags());
        }
        Collections.sort(members);
        result.addAll(members);
        return result;
    }

    private static List<String> annotations(ClassFile cf) {
        List<String> result = new ArrayList<String>();
        result.add("class " + annotations(cf.getAttributes()));
        for (FieldInfo f : cf.getFields()) {
            result.add("field " + f.getName() + " " + annotations(f.getAttributes()));
        }
        for (MethodInfo m : cf.getMethods()) {
            result.add("method " + m.getName() + m.getDescriptor() + " " + annotations(m.getAttributes()));
        }
        Collections.sort(result);
        return result;
    }

    private static String annotations(List<AttributeInfo> attributes) {
        List<String> result = new ArrayList<String>();
        for (AttributeInfo a : attributes) {
            if (a instanceof AnnotationsAttribute || a instanceof ParameterAnnotationsAttribute) {
                result.add(a.getName() + " " + a);
            }
        }
        Collections.sort(result);
        return result.toString();
    }
}
