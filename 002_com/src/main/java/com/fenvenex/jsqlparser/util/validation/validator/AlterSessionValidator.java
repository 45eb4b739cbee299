package com.fenvenex.jsqlparser.util.validation.validator;

import com.fenvenex.jsqlparser.statement.alter.AlterSession;

/**
 * Accepts every AlterSession statement; validate records no feature and no error.
 */
public class AlterSessionValidator extends AbstractValidator<AlterSession> {

	@Override
	public void validate(AlterSession statement) {
		    
		}

}
