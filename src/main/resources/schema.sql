-- The tables that the pages read and write (PostgreSQL, in a UTF8 database).
create table user_info (
  user_id serial primary key,
  name    varchar(100) not null,
  mail    varchar(200)
);

create table books (
  book_id      serial primary key,
  isbn         varchar(20),
  title        varchar(500),
  manufacturer varchar(200),
  reg_date     timestamp default current_timestamp,
  user_id      integer references user_info,  -- NULL while the book is not lent
  rent_date    timestamp,
  comment      text
);

create table author (
  book_id integer references books,
  arole   varchar(50),
  name    varchar(200)
);
