/*
 * Checked exception for the package; the wrapping constructors keep the cause in a field and copy
 * its message, prefixed by the given text in the two-argument form.
 */
package com.zallador.nl.xlink;

/**
 * XLink application exception generating class.
 * <br>
 *
 */
public class INOXlinkException extends Exception {
  Throwable exception;
  public INOXlinkException() {}
  public INOXlinkException(String msg){
    super(msg);
  }

  public INOXlinkException(String msg, Throwable thrw){
    super(msg+": "+thrw.getMessage());
    this.exception = thrw;
  }

  public INOXlinkException(Throwable thrw){
    super(thrw.getMessage());
    this.exception = thrw;
  }

}
