// 占位 Bean：本模块只注入它，不调用其任何成员
package com.ai.bss.characteristic.spec.service;

import org.springframework.stereotype.Service;

/**
 * Component scanning registers this empty class, so injection points of this type can resolve.
 */
@Service
public class CharacteristicSpecValueService {
}
