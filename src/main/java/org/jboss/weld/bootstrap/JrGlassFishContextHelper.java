package org.jboss.weld.bootstrap;

/**
 * Implemented by the GlassFish JCDI service to give access to the current invocation.
 *
 * @see org.zeroturnaround.jrebel.weld1.glassfish.cbp.JCDIServiceImplCBP
 */
public interface JrGlassFishContextHelper {

	public Object jrGetCurrent();

	/**
	 * ctx is a value from jrGetCurrent. Pass the same value to jrExit.
	 */
	public void jrEnter(Object ctx);

	public void jrExit(Object ctx);

}
