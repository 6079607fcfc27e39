// Parser for LSP completion snippets. Rule names, labels and the nesting below are what the
// completion snippet translator reads: every element of a nested value sits in its own `any`.
parser grammar SnippetParser;

options { tokenVocab = SnippetLexer; }

top : any* EOF ;

any : tabstop | placeholder | choice | variable | text ;

text : (TEXT | ESC)+ ;

nested : any* ;

tabstop : DOLLAR INT | OPEN INT CLOSE ;

placeholder : OPEN name=INT COLON value=nested CLOSE ;

choice : OPEN name=INT PIPE items=choice_items CHOICE_END ;

choice_items : TEXT (COMMA TEXT)* ;

variable
    : DOLLAR name=VAR
    | OPEN name=VAR CLOSE
    | OPEN name=VAR COLON default_value=nested CLOSE
    | OPEN name=VAR SLASH regexp_pattern=REGEX_PATTERN SLASH regexp_replacement SLASH regexp_options=REGEX_OPTIONS? CLOSE
    ;

// Literal text stays wrapped in format_text, so that every child is a rule context.
regexp_replacement : (format | format_text)* ;

format_text : FORMAT_TEXT ;

format
    : DOLLAR INT
    | OPEN INT
        ( COLON modifier=MODIFIER
        | FORMAT_COLON_PLUS if_=FORMAT_TEXT?
        | FORMAT_COLON_MINUS else_=FORMAT_TEXT?
        | FORMAT_COLON_QMARK if_=FORMAT_TEXT? COLON else_=FORMAT_TEXT?
        | COLON else_=FORMAT_TEXT?
        )? CLOSE
    ;
