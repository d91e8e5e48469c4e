// Stand-in for jclasslib's ClassFileWriter, which no registry here serves: writes a class file
// back to disk through Apache BCEL.
package org.gjt.jclasslib.io;

import java.io.File;
import java.io.IOException;

import org.gjt.jclasslib.structures.ClassFile;

public class ClassFileWriter {

    public static void writeToFile(File file, ClassFile classFile) throws IOException {
        classFile.getJavaClass().dump(file);
    }
}
