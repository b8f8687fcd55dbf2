/* Stand-in for the classes generated from the Parlay X 2.1 "ctcc" WSDLs, which no package registry serves: only the members this library calls, on the real Axis 1.4. */
package cn.com.chinatelecom.www.schema.ctcc.common.v2_1;

import org.apache.axis.types.URI;

/** Where and how the gateway reports back: endpoint, interfaceName, correlator. */
public class SimpleReference implements java.io.Serializable {
	private URI endpoint;
	private String interfaceName;
	private String correlator;

	public URI getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(URI endpoint) {
		this.endpoint = endpoint;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public String getCorrelator() {
		return correlator;
	}

	public void setCorrelator(String correlator) {
		this.correlator = correlator;
	}
}
