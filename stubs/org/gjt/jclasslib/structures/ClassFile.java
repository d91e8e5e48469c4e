// Stand-in for jclasslib's ClassFile, which no registry here serves: a parsed class file whose
// constant pool can be read and replaced. Apache BCEL does the parsing.
package org.gjt.jclasslib.structures;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.classfile.JavaClass;
import org.gjt.jclasslib.structures.constants.ConstantStringInfo;

public class ClassFile {

    private JavaClass javaClass;

    public void read(DataInput in) throws IOException {
        InputStream stream = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    return in.readUnsignedByte();
                } catch (EOFException e) {
                    return -1;
                }
            }
        };
        javaClass = new ClassParser(stream, null).parse();
    }

    // Null where the class file has no usable entry: slot 0 and the slot after a long or double.
    public CPInfo[] getConstantPool() {
        ConstantPool pool = javaClass.getConstantPool();
        Constant[] constants = pool.getConstantPool();
        CPInfo[] infos = new CPInfo[constants.length];
        for (int i = 0; i < constants.length; i++) {
            if (constants[i] instanceof ConstantString)
                infos[i] = new ConstantStringInfo((ConstantString) constants[i], pool);
            else if (constants[i] != null)
                infos[i] = new CPInfo(constants[i], pool);
        }
        return infos;
    }

    // The pool may come back longer, with new entries at its end.
    public void setConstantPool(CPInfo[] infos) {
        Constant[] constants = new Constant[infos.length];
        for (int i = 0; i < infos.length; i++) {
            if (infos[i] != null)
                constants[i] = infos[i].constant;
        }
        javaClass.getConstantPool().setConstantPool(constants);
    }

    public JavaClass getJavaClass() {
        return javaClass;
    }
}
