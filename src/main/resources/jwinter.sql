-- Functions that ExpressionBuilder calls for its default natural sort.
create extension if not exists unaccent;

-- Sort key: each run of digits padded to 20 places, so 'ANA 9' sorts before 'ANA 10'.
create or replace function naturalsort(text) returns text language sql immutable as $$
	select string_agg(coalesce(lpad(part[1], 20, '0'), part[2]), '' order by position)
	from regexp_matches($1, '([0-9]+)|([^0-9]+)', 'g') with ordinality as match(part, position)
$$;
