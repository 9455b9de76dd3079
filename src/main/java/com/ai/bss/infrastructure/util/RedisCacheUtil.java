// 占位 Bean：本模块只注入它，不调用其任何成员
package com.ai.bss.infrastructure.util;

import org.springframework.stereotype.Component;

/**
 * The annotation makes scanning create a bean of this type, so fields of this type can be
 * injected.
 */
@Component
public class RedisCacheUtil {
}
