// Lexer for LSP completion snippets (LSP 3.17 "snippet syntax").
lexer grammar SnippetLexer;

// Top level: a "}" is ordinary text, "$" starts a construct.
TEXT : ~[$\\]+ ;
DOLLAR : '$' -> pushMode(NAME) ;
OPEN : '${' -> pushMode(BRACED) ;
ESC : '\\' . ;

// After "${": a tabstop number or variable name, then what follows it.
mode BRACED;
CLOSE : '}' -> popMode ;
INT : [0-9]+ ;
VAR : [_a-zA-Z] [_a-zA-Z0-9]* ;
COLON : ':' -> mode(VALUE) ;
PIPE : '|' -> mode(CHOICE) ;
SLASH : '/' -> mode(REGEX) ;

// After "$": exactly one number or name; anything else is left to the parser to reject.
mode NAME;
NAME_INT : [0-9]+ -> type(INT), popMode ;
NAME_VAR : [_a-zA-Z] [_a-zA-Z0-9]* -> type(VAR), popMode ;
NAME_OTHER : . -> popMode ;

// Placeholder value or variable default: like the top level, but "}" ends it.
mode VALUE;
VALUE_TEXT : ~[$}\\]+ -> type(TEXT) ;
VALUE_DOLLAR : '$' -> type(DOLLAR), pushMode(NAME) ;
VALUE_OPEN : '${' -> type(OPEN), pushMode(BRACED) ;
VALUE_ESC : '\\' . -> type(ESC) ;
VALUE_CLOSE : '}' -> type(CLOSE), popMode ;

// Choice items keep their escapes; the translator removes them. A lone "|" is left to the parser to reject.
mode CHOICE;
CHOICE_TEXT : (~[,|\\] | '\\' .)+ -> type(TEXT) ;
COMMA : ',' ;
CHOICE_PIPE : '|' -> type(PIPE) ;
CHOICE_END : '|}' -> popMode ;

mode REGEX;
REGEX_PATTERN : (~[/\\] | '\\' .)+ ;
REGEX_SLASH : '/' -> type(SLASH), mode(FORMAT) ;

// The replacement of a transform: text and $1, ${1}, ${1:...} group references.
mode FORMAT;
FORMAT_TEXT : (~[$/\\] | '\\' .)+ ;
FORMAT_DOLLAR : '$' -> type(DOLLAR), pushMode(NAME) ;
FORMAT_OPEN : '${' -> type(OPEN), pushMode(FORMAT_BRACED) ;
FORMAT_SLASH : '/' -> type(SLASH), mode(OPTIONS) ;

mode FORMAT_BRACED;
FORMAT_INT : [0-9]+ -> type(INT) ;
FORMAT_COLON_PLUS : ':+' -> mode(FORMAT_ARGUMENT) ;
FORMAT_COLON_MINUS : ':-' -> mode(FORMAT_ARGUMENT) ;
FORMAT_COLON_QMARK : ':?' -> mode(FORMAT_ARGUMENT) ;
FORMAT_COLON : ':' -> type(COLON), mode(FORMAT_ARGUMENT) ;
FORMAT_CLOSE : '}' -> type(CLOSE), popMode ;

// The if/else text or case modifier of ${1:...}.
mode FORMAT_ARGUMENT;
MODIFIER : '/upcase' | '/downcase' | '/capitalize' | '/camelcase' | '/pascalcase' ;
ARGUMENT_TEXT : (~[:}\\] | '\\' .)+ -> type(FORMAT_TEXT) ;
ARGUMENT_COLON : ':' -> type(COLON) ;
ARGUMENT_CLOSE : '}' -> type(CLOSE), popMode ;

mode OPTIONS;
REGEX_OPTIONS : [a-zA-Z]+ ;
OPTIONS_CLOSE : '}' -> type(CLOSE), popMode ;
