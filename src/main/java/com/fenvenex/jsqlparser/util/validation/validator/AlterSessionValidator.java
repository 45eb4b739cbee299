/*
 * Defines the AbstractValidator subclass for AlterSession statements, with validate as its entry
 * point taking the parsed statement.
 */
package com.fenvenex.jsqlparser.util.validation.validator;

import net.sf.jsqlparser.statement.alter.AlterSession;
import net.sf.jsqlparser.util.validation.validator.AbstractValidator;

public class AlterSessionValidator extends AbstractValidator<AlterSession> {

	@Override
	public void validate(AlterSession statement) {
		    
		}

}
