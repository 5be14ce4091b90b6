/*
 * Identifies an archived entry by its code and service pair, giving it value equality, a matching
 * hash and serializability; CodeEntry inherits this.
 */
package gs.envios.app.background.sync;

import gs.envios.app.ServiceRegistry;
import gs.envios.app.model.Code;

import java.io.Serializable;

/**
 * Class used to represent a unique entry in the archive. Two keys are equal
 * if their code and service values match.
 */
class CodeKey implements Serializable {
	public final String code;
	public final String service;
	
	public CodeKey(String code, String service) {
		this.code = code;
		this.service = service;
	}
	
	public CodeKey(Code code) {
		// Keeps only the prefix that ServiceRegistry.extractPrefix returns, so keys built from a
		// Code match keys built from that prefix.
		this(code.code, ServiceRegistry.extractPrefix(code.service));
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((service == null) ? 0 : service.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		
		if (obj instanceof CodeKey) {
			CodeKey other = (CodeKey) obj;
			// A key with a null field equals only itself; subclasses compare on these two fields
			// alone.
			return code != null && service != null && code.equals(other.code) && service.equals(other.service);
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "{code=" + code + ", service=" + service + "}";
	}
}
