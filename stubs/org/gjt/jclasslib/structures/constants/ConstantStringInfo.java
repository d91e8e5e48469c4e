// Stand-in for jclasslib's ConstantStringInfo, which no registry here serves: a String constant
// that can be pointed at another Utf8 entry, kept as an Apache BCEL constant.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantString;
import org.gjt.jclasslib.structures.CPInfo;

public class ConstantStringInfo extends CPInfo {

    public ConstantStringInfo(ConstantString constant, ConstantPool pool) {
        super(constant, pool);
    }

    public void setStringIndex(int index) {
        ((ConstantString) constant).setStringIndex(index);
    }
}
