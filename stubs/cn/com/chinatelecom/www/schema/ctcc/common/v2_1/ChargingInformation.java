/* Stand-in for the classes generated from the Parlay X 2.1 "ctcc" WSDLs, which no package registry serves: only the members this library calls, on the real Axis 1.4. */
package cn.com.chinatelecom.www.schema.ctcc.common.v2_1;

/** The charging part of a request; this library always passes null. */
public class ChargingInformation implements java.io.Serializable {
}
