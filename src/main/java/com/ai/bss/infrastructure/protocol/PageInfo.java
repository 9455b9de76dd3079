/*
 * Page size and zero-based page number go in, and the query writes totalNumber back.
 */
package com.ai.bss.infrastructure.protocol;

import lombok.Data;

@Data
public class PageInfo {
	private int pageSize;
	private int pageNumber;
	private Long totalNumber;
}
