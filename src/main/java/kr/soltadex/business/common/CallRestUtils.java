/*
 * An empty Spring component; it declares no fields or methods.
 */
package kr.soltadex.business.common;

import org.springframework.stereotype.Component;

@Component
public class CallRestUtils {
}
