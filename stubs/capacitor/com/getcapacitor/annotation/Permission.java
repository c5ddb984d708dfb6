// Stand-in for Capacitor's Permission annotation (the real library can't be built here): the
// Android permissions behind one alias.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String[] strings();

    String alias();
}
